package org.zeroturnaround.javarebel.remoting;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.integration.servlet.RebelRequest;

/**
 * A {@link RemotingRequestFacade} over a servlet request.
 */
public class DefaultRemotingRequestFacade implements RemotingRequestFacade {

  private final RebelHttpServletRequest request;

  public DefaultRemotingRequestFacade(HttpServletRequest request) {
    this((RebelHttpServletRequest) new RebelRequest(request));
  }

  /** Over the request that the container integration hands to the listeners (either servlet API). */
  public DefaultRemotingRequestFacade(RebelHttpServletRequest request) {
    this.request = request;
  }

  public String getHeader(String name) {
    return request.getHeader(name);
  }

  public Enumeration getHeaderNames() {
    return request.getHeaderNames();
  }

  public InputStream getInputStream() throws IOException {
    return request.getInputStream();
  }
}
