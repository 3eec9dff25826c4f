package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.AgentRebelXmlIntegration;

/**
 * Holds the agent's {@link RebelXmlIntegration}.
 */
public class RebelXmlIntegrationFactory {

  private static RebelXmlIntegration instance;

  public static synchronized RebelXmlIntegration getInstance() {
    if (instance == null)
      instance = new AgentRebelXmlIntegration();
    return instance;
  }

  public static synchronized void setInstance(RebelXmlIntegration rebelXmlIntegration) {
    instance = rebelXmlIntegration;
  }
}
