/*
 * Static helper that closes a resource and swallows any throwable, for cleanup paths that must not
 * fail.
 */
package org.zeroturnaround.jrebel.client.util;

import java.io.Closeable;

public final class IOUtil {

  private IOUtil() {
  }

  public static void silentClosing(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      }
      catch (Throwable ignore) {
      }
    }
  }

}
