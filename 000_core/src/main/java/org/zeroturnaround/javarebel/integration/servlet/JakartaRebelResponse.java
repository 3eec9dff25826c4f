package org.zeroturnaround.javarebel.integration.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.integration.http.HttpServletResponseWrapper;

/**
 * The jakarta.servlet form of {@link RebelResponse}: the {@link RebelHttpServletResponse} that
 * {@link RequestIntegrationHook} hands to the request listeners and on to the application in a
 * jakarta container.
 */
public class JakartaRebelResponse extends jakarta.servlet.http.HttpServletResponseWrapper implements RebelHttpServletResponse {

  private final ResponseWrappers wrappers = new ResponseWrappers();

  public JakartaRebelResponse(HttpServletResponse response) {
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
