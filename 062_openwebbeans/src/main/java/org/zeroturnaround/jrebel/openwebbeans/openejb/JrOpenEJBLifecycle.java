/*
 * Declares operations for restarting an application from sets of added and removed classes, and
 * for reaching its class loader, OpenWebBeans bean manager and context, and OpenEJB jar infos.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import java.util.List;
import java.util.Set;

import org.apache.openejb.assembler.classic.EjbJarInfo;
import org.apache.webbeans.config.WebBeansContext;
import org.apache.webbeans.container.BeanManagerImpl;

public interface JrOpenEJBLifecycle {
  /**
   * The meaning of the returned set of strings is left to each implementation.
   */
  Set<String> restartApplication(Set<String> addedClasses, Set<String> removedClasses);

  boolean checkReloadPeriod();

  ClassLoader getApplicationClassLoader();

  BeanManagerImpl getBeanManager();

  WebBeansContext getWebBeansContext();

  List<EjbJarInfo> getEjbJarInfos();
}
