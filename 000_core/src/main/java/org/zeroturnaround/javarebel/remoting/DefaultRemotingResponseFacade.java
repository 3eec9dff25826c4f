package org.zeroturnaround.javarebel.remoting;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.integration.servlet.RebelResponse;

/**
 * A {@link RemotingResponseFacade} over a servlet response.
 */
public class DefaultRemotingResponseFacade implements RemotingResponseFacade {

  private final RebelHttpServletResponse response;

  public DefaultRemotingResponseFacade(HttpServletResponse response) {
    this((RebelHttpServletResponse) new RebelResponse(response));
  }

  /** Over the response that the container integration hands to the listeners (either servlet API). */
  public DefaultRemotingResponseFacade(RebelHttpServletResponse response) {
    this.response = response;
  }

  public void setHeader(String name, String value) {
    response.setHeader(name, value);
  }

  public OutputStream getOutputStream() throws IOException {
    return response.getOutputStream();
  }
}
