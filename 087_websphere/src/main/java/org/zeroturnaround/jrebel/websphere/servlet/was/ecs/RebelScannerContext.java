/*
 * Implemented by scanner contexts that take each annotation scanner handed to them.
 */
package org.zeroturnaround.jrebel.websphere.servlet.was.ecs;

public interface RebelScannerContext {
  void registerAnnotationScanner(Object scanner);
}
