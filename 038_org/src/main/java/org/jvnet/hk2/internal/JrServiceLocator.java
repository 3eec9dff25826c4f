package org.jvnet.hk2.internal;

/**
 * ServiceLocatorImpl as ServiceLocatorImplCBP patches it: it has a reloader and can reify a
 * changed service class again.
 */
public interface JrServiceLocator {

  JrServiceLocatorReloader getReloader();

  void rerife(Class clazz);
}
