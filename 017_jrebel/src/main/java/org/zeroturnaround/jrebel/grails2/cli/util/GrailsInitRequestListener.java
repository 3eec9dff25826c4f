/*
 * Holds back HTTP requests while a shared static flag says the server has not finished
 * initializing. The wait polls once a second, at most 30 times. setIsServerInitialized changes the
 * flag, and rawRequest always returns false after any wait.
 */
package org.zeroturnaround.jrebel.grails2.cli.util;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestListener;

public class GrailsInitRequestListener implements RequestListener {

  /**
   * Volatile so waiting request threads see a change made by another thread; it starts true, so
   * requests wait only after it is set false.
   */
  public static volatile boolean isServerInitialized = true;

  private static final Logger log = LoggerFactory.getLogger("Grails2");

  @Override
  public boolean rawRequest(Object context, Object request, Object response) {
    if (!isServerInitialized) {
      int counter = 0;

      try {
        // Caps the wait at about 30 seconds; the request then goes on even if initialization is
        // unfinished.
        while (!isServerInitialized && counter < 30) {
          log.infoEcho("Spinning HTTP request to give time for server to finish initialization...");
          counter++;

          //Sleep 1 second
          Thread.sleep(1000);
        }
      } catch (InterruptedException e) {
        // Restores the interrupt status and ends the wait early.
        Thread.currentThread().interrupt();
      }
    }

    return false;
  }

  @Override
  public void beforeRequest() {
  }

  @Override
  public void requestFinally() {
  }

  @Override
  public int priority() {
    return 0;
  }

  public static void setIsServerInitialized(boolean isServerInitialized) {
    log.infoEcho("Setting isServerInitialized to {} on instance loaded by {}", new Object[]{isServerInitialized, GrailsInitRequestListener.class.getClassLoader()});
    GrailsInitRequestListener.isServerInitialized = isServerInitialized;
  }
}
