package org.zeroturnaround.javarebel.was.jaxrs;

import java.util.Collection;

/**
 * Implemented by the patched JaxRsWebEndpointImpl.
 */
public interface JrJaxRsWebEndpoint {

  ClassLoader jrGetAppContextClassLoader();

  Collection jrGetModuleRoots();

  String jrGetAppClassName();

  JrJaxRsModuleInfo getJrJaxRsModuleInfo();

  JrEndpointInfo getJrEndpointInfo();

  void setEndpointInfoAddress(String address);
}
