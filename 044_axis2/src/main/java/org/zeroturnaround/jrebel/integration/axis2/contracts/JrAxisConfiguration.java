package org.zeroturnaround.jrebel.integration.axis2.contracts;

/**
 * Implemented by the patched AxisConfiguration.
 */
public interface JrAxisConfiguration {
  /**
   * Clears the services, modules and receivers deployed so far, so that they can be deployed again.
   */
  void jrCleanup();
}
