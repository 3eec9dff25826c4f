/*
 * Lets instrumented code pass a type description into a wrapper.
 */
package org.zeroturnaround.jrebel.mockito;

public interface JrParameterWritingVisitorWrapper {
  void setJrTypeDescription(Object td);
}
