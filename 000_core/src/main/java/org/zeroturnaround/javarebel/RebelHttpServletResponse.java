package org.zeroturnaround.javarebel;

import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.integration.http.HttpServletResponseWrapper;

/**
 * The response that the container integration hands to the {@link RequestListener}s and on to
 * the application; a listener can add a wrapper that changes what the application writes.
 */
public interface RebelHttpServletResponse extends HttpServletResponse {

  /** Adds a wrapper for the rest of the request; null removes the ones added before. */
  void addRebelWrapper(HttpServletResponseWrapper wrapper);
}
