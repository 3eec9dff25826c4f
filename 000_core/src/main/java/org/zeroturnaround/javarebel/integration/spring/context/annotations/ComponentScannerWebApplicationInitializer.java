package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;

/**
 * A scan of base packages started from code (an application initializer): scanning again scans
 * the same packages with the same scanner.
 */
public class ComponentScannerWebApplicationInitializer implements JrComponentScanner {

  private final ClassPathBeanDefinitionScanner scanner;
  private final String[] basePackages;

  public ComponentScannerWebApplicationInitializer(ClassPathBeanDefinitionScanner scanner, String[] basePackages) {
    this.scanner = scanner;
    this.basePackages = basePackages;
  }

  public void scan() {
    scanner.scan(basePackages);
  }
}
