package org.springframework.beans;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.util.ClassUtils;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.spring.beans.BeanChangeEvent;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

/**
 * Reloads the beans of one bean factory ({@link JrDefaultListableBeanFactory}) after each class
 * reload: it runs the factory's import registrars again, destroys and creates again the singletons
 * whose class was reloaded, and tells the bean event listeners. Its static side holds what patched
 * framework classes register for every factory. Bean definitions from XML or annotated classes are
 * not read again, and component scans are not run again.
 */
public class JrBeanReloader implements ClassEventListener {

  /** Held (MonitorUtil) by a thread in which a framework reloads its beans itself: no pass runs in it. */
  public static final String RELOAD_BLOCK_KEY = "SPRING_RELOAD_BLOCK";

  private static final Logger log = LoggerFactory.getLogger("Spring");

  private static volatile boolean reloadingBeanDefinitions;

  /** Held weakly, so a listener does not keep its bean alive. */
  private static final List<WeakReference<JrBeanEventListener>> beanEventListeners = new CopyOnWriteArrayList<WeakReference<JrBeanEventListener>>();

  private final JrDefaultListableBeanFactory factory;

  /** Kept by the factory's reloader, so they live as long as the factory and keep no closed one alive. */
  private final List<RerunnableImportBeanDefinitionRegistrar> registrars = new CopyOnWriteArrayList<RerunnableImportBeanDefinitionRegistrar>();

  private final List<JrBeanCreationListener> beanCreationListeners = new CopyOnWriteArrayList<JrBeanCreationListener>();

  private final Set<String> needsAutowire = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  /** The definitions registered again and changed in the running pass; null outside a pass. */
  private volatile Map<String, BeanDefinition> changedDefinitions;

  /** Listens to the class reloads (held weakly by the reloader, as long as the factory lives). */
  JrBeanReloader(JrDefaultListableBeanFactory factory) {
    this.factory = factory;
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));
  }

  /** @return whether bean definitions are being reloaded right now. */
  public static boolean isReloadingBeanDefinitions() {
    return reloadingBeanDefinitions;
  }

  public static void addSpringBeanEventListener(JrBeanEventListener listener) {
    beanEventListeners.add(new WeakReference<JrBeanEventListener>(listener));
  }

  /** Keeps the registrar, to run again when the factory's beans reload (not the calls of that rerun). */
  public static void registerBeanDefinitionRegistrar(BeanFactory beanFactory, RerunnableImportBeanDefinitionRegistrar registrar) {
    if (beanFactory instanceof JrDefaultListableBeanFactory && !isReloadingBeanDefinitions())
      ((JrDefaultListableBeanFactory) beanFactory).getReloader().registrars.add(registrar);
  }

  public void addBeanCreationListener(JrBeanCreationListener listener) {
    beanCreationListeners.add(listener);
  }

  /** The named bean gets its dependencies injected again at the end of the next reload. */
  public void addNeedsAutowire(String beanName) {
    needsAutowire.add(beanName);
  }

  boolean isReloading() {
    return changedDefinitions != null;
  }

  void definitionChanged(String beanName, BeanDefinition definition) {
    Map<String, BeanDefinition> changed = changedDefinitions;
    if (changed != null)
      changed.put(beanName, definition);
  }

  /** A class was reloaded: the pass, unless this thread holds {@link #RELOAD_BLOCK_KEY}. */
  public void onClassEvent(int eventType, Class<?> klass) {
    if (!MonitorUtil.isActive(RELOAD_BLOCK_KEY))
      reload(Collections.<Class<?>>singleton(klass));
  }

  /** After the frameworks' own class listeners (which mark what a bean event then rebuilds). */
  public int priority() {
    return PRIORITY_DEFAULT - 100;
  }

  private void reload(Set<Class<?>> reloaded) {
    AbstractApplicationContext context = factory.getApplicationContext();
    if (!isLive(context))
      return;
    boolean outer = reloadingBeanDefinitions;
    reloadingBeanDefinitions = true;
    changedDefinitions = new LinkedHashMap<String, BeanDefinition>();
    try {
      Map<String, Object> before = new LinkedHashMap<String, Object>();
      for (String name : factory.getSingletonNames())
        before.put(name, factory.getSingleton(name));

      for (RerunnableImportBeanDefinitionRegistrar registrar : registrars) {
        try {
          registrar.run();
        }
        catch (RuntimeException e) {
          log.error("Could not register the bean definitions of {} again", registrar, e);
        }
      }
      Map<String, BeanDefinition> changed = changedDefinitions;

      // Spring destroys the beans that depend on one with it: all are created again below
      for (Map.Entry<String, Object> e : before.entrySet()) {
        if (factory.containsSingleton(e.getKey()) && isOfReloadedClass(e.getValue(), reloaded))
          factory.destroySingleton(e.getKey());
      }
      Set<String> create = new LinkedHashSet<String>(before.keySet());
      create.addAll(changed.keySet());
      for (String name : create) {
        if (factory.containsSingleton(name) || !factory.containsBeanDefinition(name))
          continue;
        BeanDefinition bd = factory.getMergedBeanDefinition(name);
        if (bd.isAbstract() || !bd.isSingleton() || bd.isLazyInit() && !before.containsKey(name))
          continue;
        try {
          factory.getBean(factory.isFactoryBean(name) ? BeanFactory.FACTORY_BEAN_PREFIX + name : name);
        }
        catch (BeansException e) {
          log.error("Could not create bean '{}' again", name, e);
        }
      }

      Map<String, Object> created = new LinkedHashMap<String, Object>();
      Map<Object, Boolean> replaced = new IdentityHashMap<Object, Boolean>();
      for (String name : factory.getSingletonNames()) {
        Object bean = factory.getSingleton(name);
        if (bean != null && bean != before.get(name))
          created.put(name, bean);
      }
      for (Map.Entry<String, Object> e : before.entrySet()) {
        if (e.getValue() != factory.getSingleton(e.getKey()))
          replaced.put(e.getValue(), Boolean.TRUE);
      }
      if (!created.isEmpty() || !changed.isEmpty())
        log.info("Reloaded beans {} of {}", created.keySet(), MiscUtil.identityToString(factory));

      for (Map.Entry<String, Object> e : created.entrySet()) {
        for (JrBeanCreationListener listener : beanCreationListeners)
          listener.beanCreated(e.getKey(), e.getValue());
      }

      if (!changed.isEmpty())
        postProcess(context, changed);

      Set<String> names = new LinkedHashSet<String>(created.keySet());
      names.addAll(changed.keySet());
      Set<Class<?>> classes = new LinkedHashSet<Class<?>>(reloaded);
      for (Object bean : created.values())
        classes.add(ClassUtils.getUserClass(bean));
      fire(new BeanChangeEvent(factory, names, classes), replaced);

      for (String name : new ArrayList<String>(needsAutowire)) {
        needsAutowire.remove(name);
        Object bean = factory.getBean(name);
        factory.autowireBeanProperties(bean, AutowireCapableBeanFactory.AUTOWIRE_NO, false);
        factory.applyBeanPropertyValues(bean, name);
      }
    }
    catch (RuntimeException e) {
      log.error("Could not reload the beans of {}", MiscUtil.identityToString(factory), e);
    }
    finally {
      changedDefinitions = null;
      reloadingBeanDefinitions = outer;
    }
  }

  /** @return whether the factory has no context, or is the factory of its context while that one is active. */
  private boolean isLive(AbstractApplicationContext context) {
    try {
      return context == null || context.isActive() && context.getBeanFactory() == factory;
    }
    catch (IllegalStateException e) {
      return false; // closed, or not refreshed yet
    }
  }

  private static boolean isOfReloadedClass(Object bean, Set<Class<?>> reloaded) {
    return reloaded.contains(ClassUtils.getUserClass(bean))
        || bean instanceof FactoryBean && reloaded.contains(((FactoryBean<?>) bean).getObjectType());
  }

  /** The context's post-processors (added to it, or beans) that are JrBeanFactoryPostProcessors. */
  private void postProcess(AbstractApplicationContext context, Map<String, BeanDefinition> changed) {
    Map<Object, Boolean> processors = new IdentityHashMap<Object, Boolean>();
    if (context != null) {
      for (BeanFactoryPostProcessor processor : context.getBeanFactoryPostProcessors())
        processors.put(processor, Boolean.TRUE);
    }
    for (Object processor : factory.getBeansOfType(JrBeanFactoryPostProcessor.class, true, false).values())
      processors.put(processor, Boolean.TRUE);
    for (Object processor : processors.keySet()) {
      if (processor instanceof JrBeanFactoryPostProcessor)
        ((JrBeanFactoryPostProcessor) processor).jrPostProcessBeanFactory(factory, changed);
    }
  }

  /** Tells every listener but the beans destroyed in the pass. */
  private static void fire(BeanChangeEvent event, Map<Object, Boolean> destroyed) {
    for (WeakReference<JrBeanEventListener> ref : beanEventListeners) {
      JrBeanEventListener listener = ref.get();
      if (listener == null || destroyed.containsKey(listener)) {
        beanEventListeners.remove(ref);
        continue;
      }
      try {
        listener.beansMayHaveChanged(event);
      }
      catch (Throwable e) {
        log.error("Bean event listener {} failed", listener, e);
      }
    }
  }
}
