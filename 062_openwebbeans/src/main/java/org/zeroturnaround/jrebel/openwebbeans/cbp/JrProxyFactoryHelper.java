package org.zeroturnaround.jrebel.openwebbeans.cbp;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.agent.AgentReloader;

/**
 * Keeps one proxy class per reloadable bean class: a proxy made again after the bean class
 * reloaded gets the name of the first one, and that class is redefined with the new proxy code in
 * place instead of a second proxy class being defined beside it.
 */
public class JrProxyFactoryHelper {

  private static final Logger log = LoggerFactory.getLogger("OpenWebBeans");

  private static final Map<Class<?>, String> proxyNames = Collections.synchronizedMap(new WeakHashMap<Class<?>, String>());

  /**
   * @return the name of the proxy class made before for a reloadable class, null otherwise.
   */
  public static String getProxyName(Class<?> classToProxy) {
    if (classToProxy == null || !ReloaderFactory.getInstance().isReloadableClass(classToProxy)) {
      return null;
    }
    return proxyNames.get(classToProxy);
  }

  /**
   * @return the proxy class already defined under the name, with the new code, or null where the
   *         caller defines it.
   */
  public static Class<?> createProxyClass(Object factory, Class<?> classToProxy, ClassLoader cl, String proxyName, byte[] bytes) {
    if (classToProxy == null || !ReloaderFactory.getInstance().isReloadableClass(classToProxy)) {
      return null;
    }
    proxyNames.put(classToProxy, proxyName);
    return redefineExisting(cl, proxyName, bytes);
  }

  /**
   * The class already defined under the name in the loader, redefined with the bytes; null where
   * there is none.
   */
  public static Class<?> redefineExisting(ClassLoader cl, String name, byte[] bytes) {
    Class<?> existing;
    try {
      existing = Class.forName(name, false, cl);
    }
    catch (ClassNotFoundException e) {
      return null;
    }
    catch (LinkageError e) {
      return null;
    }
    Instrumentation inst = AgentReloader.getInstrumentation();
    if (inst != null && bytes != null) {
      try {
        inst.redefineClasses(new ClassDefinition(existing, bytes));
        log.debug("Redefined proxy class {}", name);
      }
      catch (Throwable e) {
        log.warn("Could not redefine proxy class {}: {}", name, e.toString());
      }
    }
    return existing;
  }
}
