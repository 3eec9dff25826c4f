package org.zeroturnaround.javarebel;

import javax.servlet.http.HttpServletRequest;

import org.zeroturnaround.javarebel.integration.http.HttpServletRequestWrapper;

/**
 * The request that the container integration hands to the {@link RequestListener}s and on to the
 * application; a listener can add a wrapper that changes what the application reads.
 */
public interface RebelHttpServletRequest extends HttpServletRequest {

  /** Adds a wrapper for the rest of the request; null removes the ones added before. */
  void addRebelWrapper(HttpServletRequestWrapper wrapper);
}
