/*
 * Methods injected into DeltaSpike's proxy factory so the reloader and the contextual lifecycle
 * can regenerate proxies and register proxy instances.
 */
package org.zeroturnaround.jrebel.deltaspike;

import java.lang.reflect.Method;

public interface JrDeltaSpikeProxyFactory {

  Class<?> jrCreateProxyClass(Object beanManager, Class<?> targetClass, Class<?> invocationHandlerClass);

  void jrRegisterInstance(Class<?> targetClass, Object instance);

  Method[] getDelegateMethods(Class<?> target);
}
