package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.AgentRequestInfoManager;

/**
 * Holds the agent's {@link RequestInfoManager}; the first call registers it with the
 * {@link RequestIntegration}, which tells it about each request.
 */
public class RequestInfoManagerFactory {

  private static RequestInfoManager instance;

  public static synchronized RequestInfoManager getInstance() {
    if (instance == null) {
      AgentRequestInfoManager manager = new AgentRequestInfoManager();
      RequestIntegrationFactory.getInstance().addRequestListener(manager);
      instance = manager;
    }
    return instance;
  }
}
