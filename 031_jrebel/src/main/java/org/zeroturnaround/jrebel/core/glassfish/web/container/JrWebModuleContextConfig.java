package org.zeroturnaround.jrebel.core.glassfish.web.container;

/**
 * The web module's context config: starts new servlets and unbinds and binds the naming.
 */
public interface JrWebModuleContextConfig {

  void jrStart();

  void jrUnbind();

  void jrBind();
}
