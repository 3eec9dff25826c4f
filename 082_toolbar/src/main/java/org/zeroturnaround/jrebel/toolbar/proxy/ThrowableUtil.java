package org.zeroturnaround.jrebel.toolbar.proxy;

import java.lang.reflect.InvocationTargetException;

/**
 * Unwraps what a reflective call to the driver threw.
 */
final class ThrowableUtil {

  private ThrowableUtil() {
  }

  /** @return what the invoked method threw, or the exception itself where it holds no cause */
  static Throwable getCause(InvocationTargetException e) {
    return e.getCause() != null ? e.getCause() : e;
  }
}
