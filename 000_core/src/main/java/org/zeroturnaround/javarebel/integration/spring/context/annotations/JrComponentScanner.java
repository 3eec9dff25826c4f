package org.zeroturnaround.javarebel.integration.spring.context.annotations;

/**
 * A component scan of a bean factory, kept so that it can run again when the bean definitions
 * reload and find components added since.
 */
public interface JrComponentScanner {

  void scan();
}
