package org.zeroturnaround.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.zeroturnaround.javarebel.integration.util.IoUtil;

/**
 * Zip helpers.
 */
public class ZipUtil {

  /** Packs the files under the folder into the zip file, with paths relative to the folder. */
  public static void pack(File rootDir, File zip) throws IOException {
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    try {
      pack(rootDir, "", out);
    }
    finally {
      out.close();
    }
  }

  private static void pack(File dir, String path, ZipOutputStream out) throws IOException {
    File[] files = dir.listFiles();
    if (files == null) {
      throw new IOException("Not a folder: " + dir);
    }
    for (File file : files) {
      String name = path + file.getName();
      if (file.isDirectory()) {
        out.putNextEntry(new ZipEntry(name + "/"));
        out.closeEntry();
        pack(file, name + "/", out);
      }
      else {
        out.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(file);
        try {
          IoUtil.copy(in, out);
        }
        finally {
          in.close();
        }
        out.closeEntry();
      }
    }
  }
}
