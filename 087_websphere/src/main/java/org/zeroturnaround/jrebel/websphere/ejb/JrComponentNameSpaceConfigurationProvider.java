package org.zeroturnaround.jrebel.websphere.ejb;

public interface JrComponentNameSpaceConfigurationProvider {
  Object jrGetBeanMetaData();

  Object jrGetModuleMetaData();
}
