package org.springframework.beans;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * A bean factory whose bean definitions can be reloaded by its {@link JrBeanReloader}.
 */
public class JrDefaultListableBeanFactory extends DefaultListableBeanFactory {

  private final JrBeanReloader reloader = new JrBeanReloader();
  private final BeanFactoryData beanFactoryData = new BeanFactoryData();

  public JrBeanReloader getReloader() {
    return reloader;
  }

  public BeanFactoryData getBeanFactoryData() {
    return beanFactoryData;
  }
}
