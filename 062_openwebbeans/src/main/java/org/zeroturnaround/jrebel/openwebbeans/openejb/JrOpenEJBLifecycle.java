package org.zeroturnaround.jrebel.openwebbeans.openejb;

import java.util.List;
import java.util.Set;

import org.apache.openejb.assembler.classic.EjbJarInfo;
import org.apache.webbeans.config.WebBeansContext;

/**
 * Methods that OpenEJBLifecycleCBP adds to the patched lifecycle class so OpenWebBeansReloader can
 * restart it.
 */
public interface JrOpenEJBLifecycle {
  void restartApplication(Set<String> beans);

  WebBeansContext getWebBeansContext();

  List<EjbJarInfo> getEjbJarInfos();
}
