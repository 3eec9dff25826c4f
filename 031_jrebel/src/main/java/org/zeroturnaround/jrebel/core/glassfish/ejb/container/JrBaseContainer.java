package org.zeroturnaround.jrebel.core.glassfish.ejb.container;

/**
 * The EJB base container, rebuilt in place after the bean's classes reload.
 */
public interface JrBaseContainer {

  void jrReinitializeContainer();

  void jrReinject();

  void jrReinitialize();
}
