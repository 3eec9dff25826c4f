package org.zeroturnaround.jrebel.websphere.ejb;

public interface JrModuleInitDataAdapter {
  Object recreateModuleInitData(JrModuleInitDataImpl source);
}
