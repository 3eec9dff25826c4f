/*
 * Lets a component report the class its logic comes from, or null.
 */
package org.zeroturnaround.jrebel.integration.spring.integration;

public interface ClassBackedComponent {

  Class<?> getBackingClass();

}
