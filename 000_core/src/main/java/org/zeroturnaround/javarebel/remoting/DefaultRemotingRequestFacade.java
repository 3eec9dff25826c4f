package org.zeroturnaround.javarebel.remoting;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * A {@link RemotingRequestFacade} over a servlet request.
 */
public class DefaultRemotingRequestFacade implements RemotingRequestFacade {

  private final HttpServletRequest request;

  public DefaultRemotingRequestFacade(HttpServletRequest request) {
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
