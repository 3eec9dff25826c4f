package org.springframework.beans;

import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * A bean factory whose beans are reloaded by its {@link JrBeanReloader} after classes reload.
 * Spring's application contexts create it where they would create a DefaultListableBeanFactory
 * (SpringBeansPlugin).
 */
public class JrDefaultListableBeanFactory extends DefaultListableBeanFactory {

  private final JrBeanReloader reloader = new JrBeanReloader(this);
  private final BeanFactoryData beanFactoryData = new BeanFactoryData();
  private volatile AbstractApplicationContext applicationContext;

  public JrDefaultListableBeanFactory() {
  }

  public JrDefaultListableBeanFactory(BeanFactory parentBeanFactory) {
    super(parentBeanFactory);
  }

  public JrBeanReloader getReloader() {
    return reloader;
  }

  public BeanFactoryData getBeanFactoryData() {
    return beanFactoryData;
  }

  /** @return the context that created the factory (its post-processors run again on a reload), or null. */
  public AbstractApplicationContext getApplicationContext() {
    return applicationContext;
  }

  public void setApplicationContext(AbstractApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  /**
   * While the bean definitions reload, a definition registered again under its name is kept where
   * it is equal, else replaced (whether overriding is allowed or not), and noted as changed.
   */
  @Override
  public void registerBeanDefinition(String beanName, BeanDefinition beanDefinition) throws BeanDefinitionStoreException {
    boolean reloading = reloader.isReloading();
    if (reloading && containsBeanDefinition(beanName)) {
      if (getBeanDefinition(beanName).equals(beanDefinition))
        return;
      removeBeanDefinition(beanName);
    }
    super.registerBeanDefinition(beanName, beanDefinition);
    if (reloading)
      reloader.definitionChanged(beanName, beanDefinition);
  }
}
