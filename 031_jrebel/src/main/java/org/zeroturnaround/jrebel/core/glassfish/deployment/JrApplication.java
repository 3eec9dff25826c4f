package org.zeroturnaround.jrebel.core.glassfish.deployment;

/**
 * The GlassFish application descriptor (com.sun.enterprise.deployment.Application), patched by
 * ApplicationCBP. getName and getClassLoader are the descriptor's own methods.
 */
public interface JrApplication {

  /** Clears, rereads, restores and revalidates every module descriptor of the application. */
  void jrRefresh();

  String getName();

  ClassLoader getClassLoader();
}
