package org.zeroturnaround.jrebel.openwebbeans.openejb;

/**
 * Added to OpenEJB's WebContext by WebContextCBP: injects CDI dependencies into an existing
 * instance again.
 */
public interface JrWebContext {

  void jrInject(Object instance, Class<?> clazz);
}
