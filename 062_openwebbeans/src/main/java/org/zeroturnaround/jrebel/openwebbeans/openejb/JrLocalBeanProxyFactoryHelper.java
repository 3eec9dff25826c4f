package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrProxyFactoryHelper;

/**
 * The local bean (no-interface view) proxy of a reloadable bean class is redefined in place when
 * made again under the same name, instead of being defined a second time.
 */
public class JrLocalBeanProxyFactoryHelper {

  public static Class<?> createProxyClass(Class<?> classToProxy, ClassLoader cl, String proxyName, Class<?>[] interfaces, byte[] bytes) {
    if (classToProxy == null || !ReloaderFactory.getInstance().isReloadableClass(classToProxy)) {
      return null;
    }
    return JrProxyFactoryHelper.redefineExisting(cl, proxyName, bytes);
  }
}
