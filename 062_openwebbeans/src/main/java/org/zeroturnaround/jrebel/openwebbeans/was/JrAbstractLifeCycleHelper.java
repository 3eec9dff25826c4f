/*
 * Accessors AbstractLifeCycleCBP adds to the rewritten lifecycle class: its helper, bean manager,
 * scanner service, deployer, the three JrManager managers and the annotated element factory.
 */
package org.zeroturnaround.jrebel.openwebbeans.was;

import org.apache.webbeans.config.BeansDeployer;
import org.apache.webbeans.container.BeanManagerImpl;
import org.apache.webbeans.spi.ScannerService;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrAnnotatedElementFactory;
import org.zeroturnaround.jrebel.openwebbeans.openejb.LifecycleHelper;

public interface JrAbstractLifeCycleHelper {
  LifecycleHelper getLifecycleHelper();
  BeanManagerImpl getBeanManagerImpl();
  ScannerService getScannerService();
  BeansDeployer getDeployer();
  JrManager getAlternativesManager();
  JrManager getDecoratorsManager();
  JrManager getInterceptorsManager();
  JrAnnotatedElementFactory getAnnotatedElementFactory();
}
