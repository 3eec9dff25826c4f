package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;
import org.zeroturnaround.javarebel.integration.generic.Nop;

/**
 * Creates proxies that extend a class, for classes that
 * {@link org.zeroturnaround.javarebel.integration.generic.NopConstructorCBP} gave a Nop
 * constructor: the proxy runs none of the class's own construction, and each call goes to the
 * handler.
 */
public class ProxyUtil {

  public static Object createProxy(Class<?> klass, MethodHandler handler) throws Exception {
    ProxyFactory factory = new ProxyFactory();
    factory.setSuperclass(klass);
    return factory.create(new Class<?>[] { Nop.class }, new Object[] { null }, handler);
  }
}
