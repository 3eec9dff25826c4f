package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;

/**
 * Knows, for the running thread, the bean factory whose component scan is running, so bean
 * definitions found meanwhile can be told apart.
 */
public class AnnotationBeanDefinitionManager {

  private static final ThreadLocal<BeanDefinitionRegistry> scanning = new ThreadLocal<BeanDefinitionRegistry>();

  public static void enterScanner(BeanDefinitionRegistry registry) {
    scanning.set(registry);
  }

  public static void exitScanner() {
    scanning.remove();
  }
}
