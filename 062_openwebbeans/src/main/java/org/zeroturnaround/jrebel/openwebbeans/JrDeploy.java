package org.zeroturnaround.jrebel.openwebbeans;

import java.util.Set;

/**
 * Added to the OpenWebBeans/OpenEJB lifecycle (OpenEJBLifecycleCBP, AbstractLifeCycleCBP):
 * deploys the given bean classes again.
 */
public interface JrDeploy {

  void jrDeploy(Set<Class<?>> classes, boolean includeStartup);
}
