package org.zeroturnaround.jrebel.core.glassfish.ws;

/**
 * The web services application, which registers EJB endpoints added while reloading.
 */
public interface JrWebServicesApplication {
  void jrReinitialize();
}
