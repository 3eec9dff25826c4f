package org.springframework.beans;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.BeanFactory;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

/**
 * Reloads the bean definitions of one bean factory ({@link JrDefaultListableBeanFactory}); its
 * static side holds what patched framework classes register for every factory: bean event
 * listeners and import registrars to run again.
 */
public class JrBeanReloader {

  private static volatile boolean reloadingBeanDefinitions;

  /** Held weakly, so a listener does not keep its bean alive. */
  private static final List<WeakReference<JrBeanEventListener>> beanEventListeners = new CopyOnWriteArrayList<WeakReference<JrBeanEventListener>>();

  private static final Map<BeanFactory, List<RerunnableImportBeanDefinitionRegistrar>> registrars =
      Collections.synchronizedMap(new WeakHashMap<BeanFactory, List<RerunnableImportBeanDefinitionRegistrar>>());

  private final List<JrBeanCreationListener> beanCreationListeners = new CopyOnWriteArrayList<JrBeanCreationListener>();

  private final Set<String> needsAutowire = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  /** @return whether bean definitions are being reloaded right now. */
  public static boolean isReloadingBeanDefinitions() {
    return reloadingBeanDefinitions;
  }

  public static void addSpringBeanEventListener(JrBeanEventListener listener) {
    beanEventListeners.add(new WeakReference<JrBeanEventListener>(listener));
  }

  /** Keeps the registrar, to run again when the factory's bean definitions reload. */
  public static void registerBeanDefinitionRegistrar(BeanFactory beanFactory, RerunnableImportBeanDefinitionRegistrar registrar) {
    if (beanFactory == null)
      return;
    synchronized (registrars) {
      List<RerunnableImportBeanDefinitionRegistrar> list = registrars.get(beanFactory);
      if (list == null) {
        list = new ArrayList<RerunnableImportBeanDefinitionRegistrar>();
        registrars.put(beanFactory, list);
      }
      list.add(registrar);
    }
  }

  public void addBeanCreationListener(JrBeanCreationListener listener) {
    beanCreationListeners.add(listener);
  }

  /** The named bean gets its dependencies injected again on the next reload. */
  public void addNeedsAutowire(String beanName) {
    needsAutowire.add(beanName);
  }
}
