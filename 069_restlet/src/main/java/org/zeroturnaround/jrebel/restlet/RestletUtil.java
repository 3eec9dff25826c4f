package org.zeroturnaround.jrebel.restlet;

/**
 * Marks the thread that restarts a Restlet application after a class reload (see ServerServletCBP),
 * so TaskServiceCBP can keep the shared executor running through the application's stop().
 */
public class RestletUtil {

  private static final ThreadLocal<int[]> reloadDepth = new ThreadLocal<int[]>() {
    protected int[] initialValue() {
      return new int[1];
    }
  };

  public static void enterReload() {
    reloadDepth.get()[0]++;
  }

  public static void exitReload() {
    reloadDepth.get()[0]--;
  }

  public static boolean isReloading() {
    return reloadDepth.get()[0] > 0;
  }
}
