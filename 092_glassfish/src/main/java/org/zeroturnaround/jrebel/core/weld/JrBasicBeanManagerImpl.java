package org.zeroturnaround.jrebel.core.weld;

/**
 * A Weld bean manager that is told which classes changed, so their beans are refreshed.
 */
public interface JrBasicBeanManagerImpl {
  void markDirty(Class<?> klass);
}
