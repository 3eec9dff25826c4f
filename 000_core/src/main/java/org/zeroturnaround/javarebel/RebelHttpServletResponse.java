package org.zeroturnaround.javarebel;

import java.io.IOException;
import java.io.OutputStream;

import org.zeroturnaround.javarebel.integration.http.HttpServletResponseWrapper;

/**
 * The response that the container integration hands to the {@link RequestListener}s and on to
 * the application; a listener can add a wrapper that changes what the application writes. It is
 * an HttpServletResponse of the container's servlet API (javax.servlet or jakarta.servlet); the
 * members here are those that the listeners call whatever the API.
 */
public interface RebelHttpServletResponse {

  /** Adds a wrapper for the rest of the request; null removes the ones added before. */
  void addRebelWrapper(HttpServletResponseWrapper wrapper);

  void setHeader(String name, String value);

  OutputStream getOutputStream() throws IOException;

  String encodeRedirectURL(String url);

  void sendRedirect(String location) throws IOException;
}
