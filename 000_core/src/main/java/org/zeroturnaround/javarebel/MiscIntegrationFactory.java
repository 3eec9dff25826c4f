package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.AgentMiscIntegration;

/**
 * Holds the agent's {@link MiscIntegration}.
 */
public class MiscIntegrationFactory {

  private static MiscIntegration instance;

  public static synchronized MiscIntegration getInstance() {
    if (instance == null)
      instance = new AgentMiscIntegration();
    return instance;
  }

  public static synchronized void setInstance(MiscIntegration miscIntegration) {
    instance = miscIntegration;
  }
}
