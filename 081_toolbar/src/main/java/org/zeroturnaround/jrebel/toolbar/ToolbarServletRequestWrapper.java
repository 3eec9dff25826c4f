/*
 * Rewrites the Accept-Encoding header value by dropping every comma-separated token that mentions
 * gzip, and passes all other headers through unchanged. getHeader receives the value already
 * produced for the header along with the header's name.
 */
package org.zeroturnaround.jrebel.toolbar;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.http.HttpServletRequestWrapper;

/**
 * Request wrapper that removes gzip from the Accept-Encoding header.
 *
 */
public class ToolbarServletRequestWrapper implements HttpServletRequestWrapper {

  protected static final Logger logger                  = LoggerFactory.getLogger(ToolbarPlugin.PRODUCT_PREFIX);

  public String getHeader(String result, String name) {
    if (result != null && name.equalsIgnoreCase("Accept-Encoding") && result.contains("gzip")) {
      StringBuilder buf = new StringBuilder();
      for (String s : result.split(",")) {
        if (s != null && !s.contains("gzip")) {
          // Tokens keep their original spacing: gzip, deflate, br becomes " deflate, br", and gzip
          // alone becomes an empty string.
          buf.append((buf.length() == 0 ? "" : ",") + s);
        }
      }
      return buf.toString();
    }
    return result;
  }
}
