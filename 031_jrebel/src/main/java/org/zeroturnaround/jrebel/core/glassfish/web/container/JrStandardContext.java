package org.zeroturnaround.jrebel.core.glassfish.web.container;

/**
 * The Catalina StandardContext, whose servlet mappings are published again.
 */
public interface JrStandardContext {
  void jrUpdateMappings();
}
