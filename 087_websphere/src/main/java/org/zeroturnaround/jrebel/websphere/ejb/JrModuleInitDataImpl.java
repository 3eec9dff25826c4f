package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.jrebel.websphere.common.RebelApplicationHolder;

/**
 * Added to Liberty's module init data so it can be recreated from its containers on reload.
 */
public interface JrModuleInitDataImpl extends RebelApplicationHolder {
  JrModuleInitDataAdapter getJrModuleInitDataAdapter();

  void setJrModuleInitDataAdapter(JrModuleInitDataAdapter moduleInitDataAdapter);

  Object getJrContainerToAdapt();

  void setJrContainerToAdapt(Object containerToAdapt);

  Object getJrRootContainer();

  void setJrRootContainer(Object root);
}
