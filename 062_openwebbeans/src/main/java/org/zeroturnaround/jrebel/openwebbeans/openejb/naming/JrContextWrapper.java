package org.zeroturnaround.jrebel.openwebbeans.openejb.naming;

/**
 * Added to OpenEJB's ContextWrapper by ContextWrapperCBP: makes the wrapper use the context of
 * another wrapper, so every JNDI context handed out for a bean sees its latest bindings.
 */
public interface JrContextWrapper {

  void jrSwap(Object jndiContext);
}
