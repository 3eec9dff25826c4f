package org.zeroturnaround.jrebel.client.util;

import java.io.File;

/**
 * Paths with spaces for launchers that split arguments on spaces.
 */
public class ShortFilenameUtil {

  /**
   * On Windows, a path with spaces becomes its short (8.3) form where the file system has one;
   * elsewhere, and where no short form is found, the path comes back as it is.
   */
  public static String ifWindowsReplaceSpacesWithShortNames(String path) {
    if (path == null || path.indexOf(' ') < 0 || File.separatorChar != '\\')
      return path;
    Process process = null;
    java.util.Scanner scanner = null;
    try {
      process = new ProcessBuilder("cmd", "/c", "for %I in (\"" + path + "\") do @echo %~sI").start();
      scanner = new java.util.Scanner(process.getInputStream(), "UTF-8");
      String shortPath = scanner.useDelimiter("\\A").next().trim();
      return process.waitFor() == 0 && shortPath.length() > 0 && shortPath.indexOf(' ') < 0 ? shortPath : path;
    }
    catch (Exception e) {
      return path;
    }
    finally {
      if (scanner != null)
        scanner.close();
      if (process != null) {
        try {
          process.getOutputStream().close();
          process.getErrorStream().close();
        }
        catch (java.io.IOException e) {
        }
        process.destroy();
      }
    }
  }
}
