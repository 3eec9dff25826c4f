package org.zeroturnaround.javarebel.remoting;

import java.io.IOException;
import java.io.OutputStream;

/**
 * What the remoting handler writes of a response: the headers and the body.
 */
public interface RemotingResponseFacade {

  void setHeader(String name, String value);

  OutputStream getOutputStream() throws IOException;
}
