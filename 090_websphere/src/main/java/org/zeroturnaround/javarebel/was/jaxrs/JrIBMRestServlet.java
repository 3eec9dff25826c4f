package org.zeroturnaround.javarebel.was.jaxrs;

/**
 * Implemented by the patched IBMRestServlet.
 */
public interface JrIBMRestServlet {

  /** Makes the next request recreate the endpoint. */
  void jrMarkDirty();

  /** Registers this servlet and its endpoint, with the given IServletConfig, to its module. */
  void jrRegister(Object config);
}
