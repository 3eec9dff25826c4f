package org.zeroturnaround.javarebel.integration.http;

/**
 * Added to a {@link org.zeroturnaround.javarebel.RebelHttpServletRequest}: changes the header
 * values that the application reads.
 */
public interface HttpServletRequestWrapper {

  /**
   * @param value the value the request has (or the one an earlier wrapper gave)
   * @return the value the application gets
   */
  String getHeader(String value, String name);
}
