package org.zeroturnaround.javarebel;

/**
 * Told before the reloader checks whether a class it is registered for has changed.
 */
public interface ReloadCheckListener {

  void beforeCheck(ClassLoader cl, String className);
}
