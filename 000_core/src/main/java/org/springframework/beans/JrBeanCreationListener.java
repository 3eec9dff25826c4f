package org.springframework.beans;

/**
 * Told of each bean that a bean factory with a {@link JrBeanReloader} creates.
 */
public interface JrBeanCreationListener {

  void beanCreated(String beanName, Object bean);
}
