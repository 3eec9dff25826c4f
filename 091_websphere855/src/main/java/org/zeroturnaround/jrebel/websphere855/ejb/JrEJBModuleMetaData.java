package org.zeroturnaround.jrebel.websphere855.ejb;

/**
 * Implemented by the patched EJBModuleMetaDataImpl: counts the module's beans, including those
 * added after deployment.
 */
public interface JrEJBModuleMetaData {

  /** @return whether a wrapper of the bean was created before. */
  boolean jrOnWrapperCreatedIsDuplicate(Object beanName);

  void jrIncrementEJBCount();

  void jrOnUndeploy();
}
