package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class FileUtil {

  /** Deletes the file, or the folder with all it holds; a missing one is fine. */
  public static void forceDelete(File file) throws IOException {
    if (!file.exists()) {
      return;
    }
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        forceDelete(child);
      }
    }
    if (!file.delete()) {
      throw new IOException("Could not delete " + file);
    }
  }

  public static void copyFile(File from, File to) throws IOException {
    InputStream in = new FileInputStream(from);
    try {
      OutputStream out = new FileOutputStream(to);
      try {
        IoUtil.copy(in, out);
      }
      finally {
        out.close();
      }
    }
    finally {
      in.close();
    }
  }
}
