package org.zeroturnaround.jrebel.core.glassfish;

/**
 * A patched GlassFish object that rebuilds itself after its classes reload.
 */
public interface JrReinitialize {
  void jrReinitialize();
}
