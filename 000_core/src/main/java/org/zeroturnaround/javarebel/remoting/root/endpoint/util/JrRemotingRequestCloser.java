package org.zeroturnaround.javarebel.remoting.root.endpoint.util;

/**
 * Added to a container's connection class: ends the exchange once a remoting request has been
 * answered.
 */
public interface JrRemotingRequestCloser {

  void jrClose();
}
