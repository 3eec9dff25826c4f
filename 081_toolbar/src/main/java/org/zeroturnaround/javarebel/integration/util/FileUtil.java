package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;

/**
 * File helpers.
 */
public class FileUtil {

  /** Deletes the file, or the folder with all it holds; a missing one is fine. */
  public static void forceDelete(File file) throws IOException {
    if (file.exists()) {
      FileUtils.forceDelete(file);
    }
  }

  public static void copyFile(File from, File to) throws IOException {
    FileUtils.copyFile(from, to, false);
  }
}
