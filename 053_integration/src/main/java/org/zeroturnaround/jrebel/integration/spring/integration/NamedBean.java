/*
 * Exposes a component's bean name through one shared interface type.
 */
package org.zeroturnaround.jrebel.integration.spring.integration;

public interface NamedBean {

  String getBeanName();

}
