package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.AgentLogger;

/**
 * Hands out the agent's loggers.
 */
public class LoggerFactory {

  private static final Logger INSTANCE = new AgentLogger("");

  public static Logger getInstance() {
    return INSTANCE;
  }

  public static Logger getLogger(String product) {
    return INSTANCE.productPrefix(product);
  }
}
