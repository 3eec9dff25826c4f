package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.AgentServletIntegration;

/**
 * Holds the agent's {@link ServletIntegration}.
 */
public class ServletIntegrationFactory {

  private static ServletIntegration instance;

  public static synchronized ServletIntegration getInstance() {
    if (instance == null)
      instance = new AgentServletIntegration();
    return instance;
  }

  public static synchronized void setInstance(ServletIntegration servletIntegration) {
    instance = servletIntegration;
  }
}
