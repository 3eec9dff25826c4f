package org.zeroturnaround.javarebel.integration.servlet;

import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.integration.http.HttpServletResponseWrapper;

/**
 * The wrappers that request listeners added to a {@link RebelResponse} or
 * {@link JakartaRebelResponse}, applied in the order they were added.
 */
class ResponseWrappers extends CopyOnWriteArrayList<HttpServletResponseWrapper> {

  /** Adds the wrapper; null removes the ones added before. */
  void addRebelWrapper(HttpServletResponseWrapper wrapper) {
    if (wrapper == null)
      clear();
    else
      add(wrapper);
  }

  Object outputStream(Object os) {
    for (HttpServletResponseWrapper w : this)
      os = w.getOutputStream(os);
    return os;
  }

  Object writer(Object writer) {
    for (HttpServletResponseWrapper w : this)
      writer = w.getWriter(writer);
    return writer;
  }

  /** @return the length the wrappers give, or null where one sets none */
  Long length(long len) {
    Long value = len;
    for (HttpServletResponseWrapper w : this) {
      value = w.setContentLength(value);
      if (value == null)
        break;
    }
    return value;
  }

  /** @return the header value the wrappers give, or null where one sets none */
  String header(String name, String value) {
    for (HttpServletResponseWrapper w : this) {
      if (value == null)
        break;
      value = w.interceptHeader(name, value);
    }
    return value;
  }
}
