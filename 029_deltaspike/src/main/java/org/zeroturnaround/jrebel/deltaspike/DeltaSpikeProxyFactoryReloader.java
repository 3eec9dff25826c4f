/*
 * Keeps, for each reloadable target class, the bean manager, the invocation handler class and the
 * weakly held live proxy instances that an instrumented proxy factory reports. On a class reload
 * event it regenerates the proxy class and pushes fresh delegate methods into each recorded
 * instance. jrRegisterListener must run for a class before jrRegisterInstance or a reload event
 * for it, because both read the holder it stores. Reload work runs inside a monitor keyed by
 * RELOAD_KEY, so the factory's instrumented lookup can tell that a reload is under way.
 */
package org.zeroturnaround.jrebel.deltaspike;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class DeltaSpikeProxyFactoryReloader extends ClassEventListenerAdapter {

  /**
   * Monitor key shared with the code injected into resolveAlreadyDefinedProxyClass, which returns
   * null while this key is active so the previously defined proxy class is not reused.
   */
  public static final String RELOAD_KEY = "org.zeroturnaround.javarebel.deltaspike.RELOAD_KEY";

  private static final Logger jrLogger = LoggerFactory.getLogger("Deltaspike");

  /**
   * Weak keys let target classes drop out of the map once they are collected; the synchronized
   * wrapper serializes each single get and put.
   */
  private final Map<Class<?>, ProxyDataHolder> jrProxyDatas =
    Collections.synchronizedMap(new WeakHashMap<Class<?>, ProxyDataHolder>());

  private final JrDeltaSpikeProxyFactory factory;

  public DeltaSpikeProxyFactoryReloader(JrDeltaSpikeProxyFactory factory) {
    this.factory = factory;
  }

  public void onClassEvent(int eventType, Class<?> target) throws Exception {
    MonitorUtil.enter(RELOAD_KEY);
    try {
      ProxyDataHolder pdh = jrProxyDatas.get(target);
      jrLogger.info("Regenerating proxy for {}", target);
      Class<?> proxy = factory.jrCreateProxyClass(pdh.getBeanManager(), target, pdh.getInvocationHandlerClass());
      jrLogger.info("Regenerated proxy {}", proxy);

      // Instances created before the reload are updated in place, so they get the delegate methods
      // of the reloaded class.
      for (Object instance : pdh.getProxyInstances()) {
        setDelegateMethodsOnProxy(instance, target);
      }
    } finally {
      MonitorUtil.exit(RELOAD_KEY);
    }
  }

  /**
   * If the reflective call throws AbstractMethodError, the error is swallowed and the instance
   * keeps its current delegate methods.
   */
  private void setDelegateMethodsOnProxy(Object proxyInstance, Class<?> targetClass) {
    try {
      ReflectionUtil.invoke(proxyInstance, "setDelegateMethods", factory.getDelegateMethods(targetClass));
    } catch (AbstractMethodError ame) {}
  }

  public void jrRegisterInstance(Class<?> targetClass, Object instance) {
    // Non-reloadable classes are ignored entirely, so nothing is recorded and no delegate methods
    // are set.
    if (ReloaderFactory.getInstance().isReloadableClass(targetClass)) {
      jrProxyDatas.get(targetClass).getProxyInstances().add(instance);
      setDelegateMethodsOnProxy(instance, targetClass);
    }
  }

  public void jrRegisterListener(Class<?> targetClass, Object beanManager, Class<?> invocationHandlerClass) {
    if (ReloaderFactory.getInstance().isReloadableClass(targetClass)) {
      jrProxyDatas.put(targetClass, new ProxyDataHolder(beanManager, invocationHandlerClass));
      ReloaderFactory.getInstance().addClassReloadListener(targetClass, WeakUtil.weak(this));
    }
  }

  private static class ProxyDataHolder {

    final Object beanManager;

    final Class<?> invocationHandlerClass;

    /**
     * Proxies are held in a weak set so that recording them does not by itself keep them alive.
     */
    final Collection<Object> proxyInstances = WeakUtil.createWeakHashSet();

    public ProxyDataHolder(Object beanManager, Class<?> invocationHandlerClass) {
      this.beanManager = beanManager;
      this.invocationHandlerClass = invocationHandlerClass;
    }

    private Object getBeanManager() {
      return beanManager;
    }

    private Class<?> getInvocationHandlerClass() {
      return invocationHandlerClass;
    }

    private Collection<Object> getProxyInstances() {
      return proxyInstances;
    }

  }

}
