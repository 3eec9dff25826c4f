package org.zeroturnaround.jrebel.integration.axis2.contracts;

/**
 * Implemented by the patched DeploymentEngine.
 */
public interface JrDeploymentEngine {

  Object jrGetAxisConfig();

  /**
   * Queues again every unit deployed so far and rebuilds the deployers.
   */
  void jrReInit();

  void loadServices();
}
