package org.zeroturnaround.jrebel.websphere.ejb;

public interface JrEJBContainer {
  boolean jrScanForNewEJBsOnInstance(Object o);

  void jrReconfigureEJB(Object bmd);
}
