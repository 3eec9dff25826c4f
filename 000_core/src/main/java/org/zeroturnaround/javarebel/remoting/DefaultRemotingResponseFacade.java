package org.zeroturnaround.javarebel.remoting;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * A {@link RemotingResponseFacade} over a servlet response.
 */
public class DefaultRemotingResponseFacade implements RemotingResponseFacade {

  private final HttpServletResponse response;

  public DefaultRemotingResponseFacade(HttpServletResponse response) {
    this.response = response;
  }

  public void setHeader(String name, String value) {
    response.setHeader(name, value);
  }

  public OutputStream getOutputStream() throws IOException {
    return response.getOutputStream();
  }
}
