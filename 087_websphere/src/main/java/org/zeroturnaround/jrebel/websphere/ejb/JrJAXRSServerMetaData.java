package org.zeroturnaround.jrebel.websphere.ejb;

/**
 * Added to JAX-RS server metadata so it can be rebuilt by the builder that made it.
 */
public interface JrJAXRSServerMetaData {
  void jrInit(Object builder, Object module);

  void jrRebuild();
}
