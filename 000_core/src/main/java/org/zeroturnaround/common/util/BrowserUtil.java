package org.zeroturnaround.common.util;

import java.awt.Desktop;
import java.net.URI;
import java.util.Locale;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Opens web pages in the user's browser.
 */
public class BrowserUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(BrowserUtil.class);

  /**
   * Opens the link in the default browser (the desktop's, else the system's opener command); a
   * failure is logged, never thrown.
   */
  public static void silentOpenLink(String url) {
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(new URI(url));
        return;
      }
      new ProcessBuilder(openCommand(url)).start();
    }
    catch (Throwable e) {
      log.error(e);
    }
  }

  private static String[] openCommand(String url) {
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
    if (os.startsWith("windows"))
      return new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
    if (os.startsWith("mac"))
      return new String[] { "open", url };
    return new String[] { "xdg-open", url };
  }
}
