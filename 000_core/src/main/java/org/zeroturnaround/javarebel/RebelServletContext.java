package org.zeroturnaround.javarebel;

/**
 * A servlet context as the integrations see it, whatever the servlet API version: patched servlet
 * contexts of the containers implement it with their own methods of the same signature.
 */
public interface RebelServletContext {

  /** The file system path of the given path in the web application, or null. */
  String getRealPath(String path);

  void setAttribute(String name, Object value);
}
