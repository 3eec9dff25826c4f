package org.zeroturnaround.jrebel.websphere.ejb;

public interface JrReferenceContextImpl {
  void addEJBModuleMetaDataImpl(Object o);

  void afterBMDInit(Object bmd, Object compNSConfig);

  void afterBMDRefresh(Object bmd, Object compNSConfig);

  boolean jrNeedsReconfigure();

  void jrSetNeedsReconfigure(boolean b);
}
