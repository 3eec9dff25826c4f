package org.zeroturnaround.jrebel.restlet;

import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * Marks the thread that restarts a Restlet application after a class reload (see ServerServletCBP),
 * so TaskServiceCBP can keep the shared executor running through the application's stop().
 */
public class RestletUtil {

  private static final String RELOAD_KEY = "RESTLET_RELOAD";

  public static void enterReload() {
    MonitorUtil.enter(RELOAD_KEY);
  }

  public static void exitReload() {
    MonitorUtil.exit(RELOAD_KEY);
  }

  public static boolean isReloading() {
    return MonitorUtil.isActive(RELOAD_KEY);
  }
}
