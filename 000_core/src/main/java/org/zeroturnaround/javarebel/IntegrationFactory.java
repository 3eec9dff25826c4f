package org.zeroturnaround.javarebel;

/**
 * Holds the agent's {@link Integration}; the agent's start sets it.
 */
public class IntegrationFactory {

  private static Integration instance;

  public static synchronized Integration getInstance() {
    return instance;
  }

  public static synchronized void setInstance(Integration integration) {
    instance = integration;
  }
}
