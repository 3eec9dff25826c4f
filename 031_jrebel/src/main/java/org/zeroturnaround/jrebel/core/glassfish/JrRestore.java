package org.zeroturnaround.jrebel.core.glassfish;

/**
 * A descriptor that puts back, after the descriptors are read again, what was added during the
 * reload.
 */
public interface JrRestore {
  void jrRestore();
}
