package org.zeroturnaround.javarebel.was.jaxrs;

import java.util.Set;

/**
 * Implemented by the patched JaxRsWebModuleInfoBuilder: runs its build again over the module.
 */
public interface JrJaxRsModuleInfoBuilder {

  /** Fills the given sets with the application classes and the provider and resource classes found. */
  void jrRescan(Set appPathClassNames, Set providerAndPathClassNames);

  /** Adds endpoints for the given new application classes. */
  void jrAddEndpoints(Set appPathClassNames, Set providerAndPathClassNames);
}
