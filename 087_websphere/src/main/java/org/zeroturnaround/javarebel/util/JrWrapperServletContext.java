package org.zeroturnaround.javarebel.util;

/**
 * A servlet context facade that can hand out the server's context it wraps.
 */
public interface JrWrapperServletContext {

  Object jrGetServletContext();
}
