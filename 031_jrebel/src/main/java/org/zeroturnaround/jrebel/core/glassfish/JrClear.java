package org.zeroturnaround.jrebel.core.glassfish;

/**
 * A descriptor whose reload state is dropped before the descriptors are read again.
 */
public interface JrClear {
  void jrClear();
}
