package org.zeroturnaround.javarebel.remoting;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Holds the {@link RemotingIntegration}; the remoting plug-in sets it when it starts. Until then
 * requests are left to the container.
 */
public class RemotingIntegrationFactory {

  private static RemotingIntegration instance = new RemotingIntegration() {
    public boolean handle(RemotingRequestFacade request, RemotingResponseFacade response) {
      LoggerFactory.getInstance().productPrefix("Remoting").warn("Remoting request left to the container: remoting is not started");
      return false;
    }
  };

  public static synchronized RemotingIntegration getInstance() {
    return instance;
  }

  public static synchronized void setInstance(RemotingIntegration remotingIntegration) {
    instance = remotingIntegration;
  }
}
