package org.zeroturnaround.javarebel.service;

/**
 * Hands out the agent's {@link ServiceRequestIntegration}.
 */
public class ServiceRequestIntegrationFactory {

  private static final ServiceRequestIntegration INSTANCE = new ServiceRequestIntegration();

  public static ServiceRequestIntegration getInstance() {
    return INSTANCE;
  }
}
