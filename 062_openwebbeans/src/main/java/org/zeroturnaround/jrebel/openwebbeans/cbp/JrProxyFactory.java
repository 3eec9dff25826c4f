package org.zeroturnaround.jrebel.openwebbeans.cbp;

/**
 * Added to NormalScopeProxyFactory by NormalScopeProxyFactoryCBP: creates the proxy class of a
 * bean class.
 */
public interface JrProxyFactory {

  Class<?> createJrProxy(ClassLoader cl, Class<?> clazz);
}
