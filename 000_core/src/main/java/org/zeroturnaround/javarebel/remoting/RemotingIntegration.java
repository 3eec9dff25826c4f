package org.zeroturnaround.javarebel.remoting;

/**
 * Answers the remoting requests (an IDE pushing changed files) that the container integrations
 * hand over.
 */
public interface RemotingIntegration {

  /**
   * @return true when the request was answered, so the container must not pass it on
   */
  boolean handle(RemotingRequestFacade request, RemotingResponseFacade response);
}
