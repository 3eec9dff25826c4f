package org.zeroturnaround.javarebel.websphere;

/**
 * Implemented by the patched WebSphere web application: gives the module it was deployed from.
 */
public interface JrWebAppImpl {

  /** @return the server's DeployedModule of this web application, or null if unknown. */
  Object jrGetDeployedModule();
}
