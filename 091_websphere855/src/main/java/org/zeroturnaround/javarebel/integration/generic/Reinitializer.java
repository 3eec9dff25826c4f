package org.zeroturnaround.javarebel.integration.generic;

/**
 * Implemented by a patched server class that can run its initialization again after a reload.
 */
public interface Reinitializer {

  void jrReinitialize();
}
