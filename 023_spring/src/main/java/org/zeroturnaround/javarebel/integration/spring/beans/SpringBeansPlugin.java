package org.zeroturnaround.javarebel.integration.spring.beans;

/**
 * Names the Spring beans integration: the patched Camel context logs under this class's name.
 */
public final class SpringBeansPlugin {

  private SpringBeansPlugin() {
  }
}
