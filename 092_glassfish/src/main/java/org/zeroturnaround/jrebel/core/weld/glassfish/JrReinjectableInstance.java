package org.zeroturnaround.jrebel.core.weld.glassfish;

/**
 * An object that GlassFish created and injected, which is injected again after its class changes.
 */
public interface JrReinjectableInstance {

  Class<?> getManagedClass();

  /** False once the object is gone. */
  boolean reinject();
}
