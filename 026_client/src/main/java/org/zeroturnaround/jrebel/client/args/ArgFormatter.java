/*
 * Turns a path into command-line form: Windows short names when enabled, otherwise wrapped in
 * double quotes by default.
 */
package org.zeroturnaround.jrebel.client.args;

import org.zeroturnaround.jrebel.client.util.ShortFilenameUtil;

public class ArgFormatter {
  private boolean useWindowsShortNames = false;
  private boolean useQuotes = true;

  public String formatPath(String file) {
    if (useWindowsShortNames) {
      file = ShortFilenameUtil.ifWindowsReplaceSpacesWithShortNames(file);
    } else if (useQuotes) {
      // Strips trailing backslashes first, so C:\dir\ becomes "C:\dir".
      while (file != null && file.endsWith("\\"))
        file = file.substring(0, file.length() - 1);
      file = '"' + file + '"';
    }
    return file;
  }
}
