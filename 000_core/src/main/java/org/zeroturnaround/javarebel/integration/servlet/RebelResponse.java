package org.zeroturnaround.javarebel.integration.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.integration.http.HttpServletResponseWrapper;

/**
 * The {@link RebelHttpServletResponse} that {@link RequestIntegrationHook} hands to the request
 * listeners and on to the application: the container's response, with the stream, the writer,
 * the headers and the content length passed through the wrappers that listeners added.
 */
public class RebelResponse extends javax.servlet.http.HttpServletResponseWrapper implements RebelHttpServletResponse {

  private final List<HttpServletResponseWrapper> wrappers = new CopyOnWriteArrayList<HttpServletResponseWrapper>();

  public RebelResponse(HttpServletResponse response) {
    super(response);
  }

  public void addRebelWrapper(HttpServletResponseWrapper wrapper) {
    if (wrapper == null)
      wrappers.clear();
    else
      wrappers.add(wrapper);
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    Object os = super.getOutputStream();
    for (HttpServletResponseWrapper w : wrappers)
      os = w.getOutputStream(os);
    return (ServletOutputStream) os;
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    Object writer = super.getWriter();
    for (HttpServletResponseWrapper w : wrappers)
      writer = w.getWriter(writer);
    return (PrintWriter) writer;
  }

  @Override
  public void setContentLength(int len) {
    Long value = interceptLength(len);
    if (value != null && value <= Integer.MAX_VALUE)
      super.setContentLength(value.intValue());
    else if (value != null)
      super.setContentLengthLong(value);
  }

  /** Servlet 3.1 and later. */
  @Override
  public void setContentLengthLong(long len) {
    Long value = interceptLength(len);
    if (value != null)
      super.setContentLengthLong(value);
  }

  /** @return the length the wrappers give, or null where one sets none */
  private Long interceptLength(long len) {
    Long value = len;
    for (HttpServletResponseWrapper w : wrappers) {
      value = w.setContentLength(value);
      if (value == null)
        break;
    }
    return value;
  }

  @Override
  public void setHeader(String name, String value) {
    value = intercept(name, value);
    if (value != null)
      super.setHeader(name, value);
  }

  @Override
  public void addHeader(String name, String value) {
    value = intercept(name, value);
    if (value != null)
      super.addHeader(name, value);
  }

  private String intercept(String name, String value) {
    for (HttpServletResponseWrapper w : wrappers) {
      if (value == null)
        break;
      value = w.interceptHeader(name, value);
    }
    return value;
  }
}
