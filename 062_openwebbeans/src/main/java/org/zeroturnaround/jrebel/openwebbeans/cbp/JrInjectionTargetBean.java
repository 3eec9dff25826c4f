package org.zeroturnaround.jrebel.openwebbeans.cbp;

/**
 * Added to InjectionTargetBean by InjectionTargetBeanCBP, so its injection target can be rebuilt
 * after the bean class reloads.
 */
public interface JrInjectionTargetBean {

  void initProducer();

  void resetProducer();

  Object getOldInjectionTarget();
}
