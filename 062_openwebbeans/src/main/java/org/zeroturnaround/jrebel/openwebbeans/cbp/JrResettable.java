package org.zeroturnaround.jrebel.openwebbeans.cbp;

/**
 * Implemented by patched OpenWebBeans objects (beans, managers, interceptor handlers) that drop
 * their cached state when a class they depend on reloads.
 */
public interface JrResettable {

  public void reset();
}
