package org.zeroturnaround.javarebel.was.jaxrs;

import java.util.Set;

/**
 * Implemented by the patched JAX-RS EndpointInfo: ties the endpoint to its module and exposes its
 * application path and scanned class names.
 */
public interface JrEndpointInfo {

  void setJrJaxRsModuleInfo(JrJaxRsModuleInfo moduleInfo);

  JrJaxRsModuleInfo getJrJaxRsModuleInfo();

  Set jrGetProviderAndPathClassNames();

  String getAppPath();

  void setAppPath(String path);

  /** @return the application path that the given application class declares now. */
  String getAppPathFromClass(Class clazz);
}
