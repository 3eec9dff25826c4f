package org.springframework.beans;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;

/**
 * An import registrar with the arguments of its call, kept so that its bean definitions can be
 * registered again when the bean definitions reload.
 */
public class RerunnableImportBeanDefinitionRegistrar implements Runnable {

  private final ImportBeanDefinitionRegistrar registrar;
  private final AnnotationMetadata importingClassMetadata;
  private final BeanDefinitionRegistry registry;

  public RerunnableImportBeanDefinitionRegistrar(ImportBeanDefinitionRegistrar registrar,
      AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
    this.registrar = registrar;
    this.importingClassMetadata = importingClassMetadata;
    this.registry = registry;
  }

  public void run() {
    registrar.registerBeanDefinitions(importingClassMetadata, registry);
  }
}
