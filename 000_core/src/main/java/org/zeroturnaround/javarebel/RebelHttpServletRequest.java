package org.zeroturnaround.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.integration.http.HttpServletRequestWrapper;

/**
 * The request that the container integration hands to the {@link RequestListener}s and on to the
 * application; a listener can add a wrapper that changes what the application reads. It is an
 * HttpServletRequest of the container's servlet API (javax.servlet or jakarta.servlet); the
 * members here are those that the listeners call whatever the API.
 */
public interface RebelHttpServletRequest {

  /** Adds a wrapper for the rest of the request; null removes the ones added before. */
  void addRebelWrapper(HttpServletRequestWrapper wrapper);

  String getMethod();

  String getHeader(String name);

  Enumeration<String> getHeaderNames();

  StringBuffer getRequestURL();

  String getRequestURI();

  String getQueryString();

  String getContextPath();

  InputStream getInputStream() throws IOException;
}
