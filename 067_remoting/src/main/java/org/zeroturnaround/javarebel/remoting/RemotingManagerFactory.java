package org.zeroturnaround.javarebel.remoting;

/**
 * Holds the {@link RemotingManager}.
 */
public class RemotingManagerFactory {

  private static final RemotingManager instance = new RemotingManager();

  public static RemotingManager getInstance() {
    return instance;
  }
}
