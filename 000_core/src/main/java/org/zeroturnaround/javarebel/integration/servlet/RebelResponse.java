package org.zeroturnaround.javarebel.integration.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.integration.http.HttpServletResponseWrapper;

/**
 * The {@link RebelHttpServletResponse} that {@link RequestIntegrationHook} hands to the request
 * listeners and on to the application (javax.servlet): the container's response, with the stream,
 * the writer, the headers and the content length passed through the wrappers that listeners added.
 */
public class RebelResponse extends javax.servlet.http.HttpServletResponseWrapper implements RebelHttpServletResponse {

  private final ResponseWrappers wrappers = new ResponseWrappers();

  public RebelResponse(HttpServletResponse response) {
    super(response);
  }

  public void addRebelWrapper(HttpServletResponseWrapper wrapper) {
    wrappers.addRebelWrapper(wrapper);
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    return (ServletOutputStream) wrappers.outputStream(super.getOutputStream());
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    return (PrintWriter) wrappers.writer(super.getWriter());
  }

  @Override
  public void setContentLength(int len) {
    Long value = wrappers.length(len);
    if (value != null && value <= Integer.MAX_VALUE)
      super.setContentLength(value.intValue());
    else if (value != null)
      super.setContentLengthLong(value);
  }

  /** Servlet 3.1 and later. */
  @Override
  public void setContentLengthLong(long len) {
    Long value = wrappers.length(len);
    if (value != null)
      super.setContentLengthLong(value);
  }

  @Override
  public void setHeader(String name, String value) {
    value = wrappers.header(name, value);
    if (value != null)
      super.setHeader(name, value);
  }

  @Override
  public void addHeader(String name, String value) {
    value = wrappers.header(name, value);
    if (value != null)
      super.addHeader(name, value);
  }
}
