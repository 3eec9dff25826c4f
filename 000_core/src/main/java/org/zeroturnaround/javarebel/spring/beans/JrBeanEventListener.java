package org.zeroturnaround.javarebel.spring.beans;

/**
 * Told when Spring beans may have changed: their definitions were reloaded or classes behind them
 * changed. Registered through {@code JrBeanReloader.addSpringBeanEventListener}.
 */
public interface JrBeanEventListener {

  void beansMayHaveChanged(BeanChangeEvent event);
}
