package org.zeroturnaround.jrebel.core.glassfish.web.container;

/**
 * The web container, which injects a module's instance again.
 */
public interface JrWebContainer {
  void jrReinject(JrWebModule module, Object instance);
}
