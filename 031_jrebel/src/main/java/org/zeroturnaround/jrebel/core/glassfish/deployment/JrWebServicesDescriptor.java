package org.zeroturnaround.jrebel.core.glassfish.deployment;

import org.zeroturnaround.jrebel.core.glassfish.ws.WebServiceHelper;

/**
 * The web services descriptor with its reload helper.
 */
public interface JrWebServicesDescriptor {
  WebServiceHelper getWebServiceHelper();
}
