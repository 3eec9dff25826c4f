package org.zeroturnaround.jrebel.core.glassfish.web.container;

/**
 * A GlassFish web module: starts servlets and web services added while reloading and injects
 * changed instances again.
 */
public interface JrWebModule {

  boolean jrReinitialize();

  void jrReinject();
}
