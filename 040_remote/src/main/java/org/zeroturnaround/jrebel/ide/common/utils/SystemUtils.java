package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Desktop;
import java.net.URI;

/**
 * Small system helpers of the IDE side.
 */
public class SystemUtils {

  /**
   * A name usable in a file path and in a URL: every character other than a letter, a digit, '.',
   * '-' or '_' becomes '_'. For example "my app/web" gives "my_app_web". Null stays null.
   */
  public static String ensurePathAndURLSafeName(String name) {
    return name == null ? null : name.replaceAll("[^A-Za-z0-9._-]", "_");
  }

  /**
   * Opens the link in the system browser; does nothing where there is no desktop or it fails.
   */
  public static void silentBrowseLink(String link) {
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(new URI(link));
      }
    } catch (Exception e) {
      // silent by contract
    }
  }
}
