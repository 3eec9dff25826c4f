/*
 * Injection target contract with a per-object inject check, a clear, a dirty check against a
 * resources object, and an annotation class getter.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

public interface JrInjectionTarget {

  boolean jrShouldInject(Object target);

  void jrClear();

  void jrCheckDirty(Object resources);
  Class getAnnotation();

}
