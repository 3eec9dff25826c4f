package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.AgentRequestIntegration;

/**
 * Holds the agent's {@link RequestIntegration}.
 */
public class RequestIntegrationFactory {

  private static RequestIntegration instance;

  public static synchronized RequestIntegration getInstance() {
    if (instance == null)
      instance = new AgentRequestIntegration();
    return instance;
  }

  public static synchronized void setInstance(RequestIntegration requestIntegration) {
    instance = requestIntegration;
  }
}
