package org.zeroturnaround.jrebel.openwebbeans.util;

import java.util.Set;

import org.apache.webbeans.container.BeanManagerImpl;

/**
 * The producer method and field beans deployed together with a bean. When the bean is deployed
 * again they are undeployed first, so the bean manager does not keep producers of an old
 * version of the class.
 */
public class DeployedBeanSet {

  private final BeanManagerImpl beanManager;
  private final Object bean;
  private final Set<?> producerMethods;
  private final Set<?> producerFields;

  public DeployedBeanSet(BeanManagerImpl beanManager, Object bean, Set<?> producerMethods, Set<?> producerFields) {
    this.beanManager = beanManager;
    this.bean = bean;
    this.producerMethods = producerMethods;
    this.producerFields = producerFields;
  }

  public void undeploy() {
    if (producerMethods != null) {
      beanManager.getBeans().removeAll(producerMethods);
    }
    if (producerFields != null) {
      beanManager.getBeans().removeAll(producerFields);
    }
  }

  public Object getBean() {
    return bean;
  }
}
