package org.zeroturnaround.javarebel.integration.http;

/**
 * Added to a {@link org.zeroturnaround.javarebel.RebelHttpServletResponse}: changes the stream,
 * the writer and the headers that the application writes to.
 */
public interface HttpServletResponseWrapper {

  /** @return the stream the application gets instead of the given ServletOutputStream */
  Object getOutputStream(Object outputStream);

  /** @return the writer the application gets instead of the given PrintWriter */
  Object getWriter(Object writer);

  /** @return the value to set for the header, or null to set none */
  String interceptHeader(String key, String value);

  /** @return the content length to set, or null to set none */
  Long setContentLength(long len);
}
