package org.zeroturnaround.jrebel.core.glassfish;

/**
 * The JAX-WS servlet context listener, published in the servlet context so the servlet can have
 * its endpoints registered again.
 */
public interface JrWSServletContextListener {
  void reload(Object context);
}
