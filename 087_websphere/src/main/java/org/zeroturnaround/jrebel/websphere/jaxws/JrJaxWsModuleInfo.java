package org.zeroturnaround.jrebel.websphere.jaxws;

/**
 * Added by JaxWsModuleInfoCBP to Liberty's JAX-WS module info, so the info can be built again by
 * the builder that first filled it.
 */
public interface JrJaxWsModuleInfo {

  void jrInit(Object builder, Object moduleMetaData, Object container);

  void jrRebuild();
}
