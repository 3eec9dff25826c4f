package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.AgentReloader;

/**
 * Holds the agent's {@link Reloader}; the agent's start sets it.
 */
public class ReloaderFactory {

  private static Reloader instance;

  public static synchronized Reloader getInstance() {
    if (instance == null)
      instance = new AgentReloader();
    return instance;
  }

  public static synchronized void setInstance(Reloader reloader) {
    instance = reloader;
  }
}
