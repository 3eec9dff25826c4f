package org.zeroturnaround.jrebel.core.glassfish.ejb.container;

/**
 * The EJB application of a module, which adds containers for new beans and rebuilds the others.
 */
public interface JrEjbApplication {

  void jrReinitializeContainers();

  void jrReinitialize();
}
