package org.zeroturnaround.jrebel.core.glassfish.deployment;

/**
 * The web services deployer, which deploys a web service added while reloading.
 */
public interface JrWebServicesDeployer {
  void jrDeployWebService(Object webService, Object bundle);
}
