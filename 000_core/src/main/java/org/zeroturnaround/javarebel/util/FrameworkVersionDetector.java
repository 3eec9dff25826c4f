package org.zeroturnaround.javarebel.util;

/**
 * Finds the version of a framework that the application uses.
 */
public interface FrameworkVersionDetector {

  /** @return the version, or null where it can't be told. */
  String detectVersion();
}
