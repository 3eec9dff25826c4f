package org.zeroturnaround.javarebel.jaxrs;

/**
 * A JAX-RS Application that resets its own registered classes when they change.
 */
public interface JrReloadableApplication {

  /**
   * Checks the application's classes for changes and reloads those that changed.
   *
   * @return whether the application changed, so its container must be reloaded.
   */
  boolean jrCheckAndReload();
}
