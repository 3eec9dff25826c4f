package org.zeroturnaround.javarebel.integration.generic;

/**
 * The parameter type of the constructors that {@link NopConstructorCBP} adds: a constructor
 * taking it runs no code of the class, so a proxy can extend the class without creating a real
 * instance.
 */
public final class Nop {

  private Nop() {
  }
}
