package org.zeroturnaround.javarebel.spring.beans;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * What changed in a bean factory: the names of the beans whose definitions changed and the classes
 * that were reloaded. Listeners read the fields directly.
 */
public class BeanChangeEvent {

  public final ConfigurableListableBeanFactory beanFactory;
  public final Set<String> beanNames;
  public final Set<Class<?>> classes;

  public BeanChangeEvent(ConfigurableListableBeanFactory beanFactory, Set<String> beanNames, Set<Class<?>> classes) {
    this.beanFactory = beanFactory;
    this.beanNames = beanNames;
    this.classes = classes;
  }
}
