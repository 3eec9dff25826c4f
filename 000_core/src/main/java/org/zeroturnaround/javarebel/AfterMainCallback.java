package org.zeroturnaround.javarebel;

/**
 * Run once when the application's main class starts (see {@link Integration#addAfterMainCallback}).
 */
public interface AfterMainCallback {

  void afterMainCalled();
}
