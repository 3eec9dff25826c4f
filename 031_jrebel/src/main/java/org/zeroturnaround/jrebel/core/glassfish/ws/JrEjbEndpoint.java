package org.zeroturnaround.jrebel.core.glassfish.ws;

/**
 * An EJB web service endpoint of WebServicesApplication.
 */
public interface JrEjbEndpoint {

  String jrGetContextRoot();

  boolean jrIsSecure();
}
