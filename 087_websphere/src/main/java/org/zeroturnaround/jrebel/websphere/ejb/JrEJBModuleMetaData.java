package org.zeroturnaround.jrebel.websphere.ejb;

public interface JrEJBModuleMetaData {
  boolean jrOnWrapperCreatedIsDuplicate(Object beanName);

  void jrIncrementEJBCount();

  void jrOnUndeploy();
}
