/*
 * Tracks RESTEasy application classes registered as JrLibertyJaxRsServlet entries and re-derives
 * their servlet mappings when those classes reload. registerDynamic records the class, registers
 * the servlet, subscribes to reload events and flags the context. onClassEvent queues reloaded
 * classes under a lock. rawRequest drains that queue and, for each registration of a queued class,
 * reads the path from the class's applicationPathClazz annotation and rewrites the mapping and the
 * "resteasy.servlet.mapping.prefix" init parameter. The static rerunServletContextInitializer
 * sorts a batch of classes into resource, provider and application classes, passes the first two
 * kinds to the context's scanner listeners and returns application classes not yet registered in
 * that context.
 */
package org.zeroturnaround.jrebel.websphere.internal;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServlet;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServletRegistry;
import org.zeroturnaround.javarebel.jaxrs.JrResteasyScannerListener;
import org.zeroturnaround.javarebel.jaxrs.JrResteasyScannerListenersRegistry;
import org.zeroturnaround.javarebel.was.WasRebelServletConfig;
import org.zeroturnaround.jrebel.websphere.JrLibertyJaxRsServlet;

public class JrRestEasyReloader implements ClassEventListener, RequestListener {

  private static final Logger LOGGER = LoggerFactory.getInstance().productPrefix("WebSphere");

  public static final String WEBSPHERE_CONTEXT_KEY = "WAS";

  private final Object initializer;

  /**
   * Guarded by its own monitor, because onClassEvent and rawRequest may run on different threads.
   */
  private final Set<Class<?>> reloadedAppClasses = new HashSet<>();

  private final Collection<Class<?>> watchedClasses = new CopyOnWriteArraySet<>();

  /**
   * Annotation type that supplies the application path; held as a Class, so its value() is read
   * reflectively.
   */
  private final Class applicationPathClazz;

  public JrRestEasyReloader(Object initializer, Class applicationPathClazz) {
    this.initializer = initializer;
    this.applicationPathClazz = applicationPathClazz;
    RequestIntegrationFactory.getInstance().addRequestListener(WeakUtil.weak(this));
  }

  public void registerDynamic(RebelServletContext servletContext, String servletName, Class appClazz, WasRebelServletConfig servletConfig) {
    LOGGER.info("servletContext " + servletContext);
    LOGGER.info("servletConfig " + servletConfig);
    LOGGER.info("servletName " + servletName);
    LOGGER.info("appClazz " + appClazz);
    watchedClasses.add(appClazz);
    JrLibertyJaxRsServlet jrJaxRsServlet = new JrLibertyJaxRsServlet(servletContext, servletName, appClazz, servletConfig);
    JrJaxRsServletRegistry.addRegistration(jrJaxRsServlet, WEBSPHERE_CONTEXT_KEY);
    ReloaderFactory.getInstance().addClassReloadListener(appClazz, WeakUtil.weakCEL(this));
    servletContext.setAttribute("jrResteasyBeforeRequest", true);
  }

  public boolean rawRequest(Object context, Object request, Object response) throws Exception {
    ReloaderUtil.checkAndReload(watchedClasses);
    if (watchedClasses.isEmpty()) {
      return false;
    }
    // Drains under the lock that onClassEvent uses, so classes queued during processing wait for
    // the next request instead of being lost.
    Set<Class> classes = new HashSet<>();
    synchronized (reloadedAppClasses) {
      classes.addAll(reloadedAppClasses);
      reloadedAppClasses.clear();
    }

    if (!classes.isEmpty()) {
      JrJaxRsServletRegistry instance = JrJaxRsServletRegistry.getInstance(WEBSPHERE_CONTEXT_KEY);
      for (Class clazz : classes) {
        List<JrJaxRsServlet> registrationsByClass = instance.getRegistrationsByClass(clazz);
        for (JrJaxRsServlet reg : registrationsByClass) {
          if (reg instanceof JrLibertyJaxRsServlet) {
            LOGGER.info("Registration before reload" + reg);
            Object path = clazz.getAnnotation(applicationPathClazz);
            // Classes without the annotation keep their current mapping.
            if (path == null) {
              continue;
            }
            String mapping = (String)path.getClass().getDeclaredMethod("value").invoke(path);

            if (!mapping.startsWith("/")) {
              mapping = "/" + mapping;
            }
            String prefix = mapping;
            if (prefix.endsWith("/*")) {
              prefix = prefix.substring(0, prefix.length() - 1);
            }
            // A lone "/" is kept, so the prefix never becomes empty.
            if (!prefix.equals("/") && prefix.endsWith("/")) {
              prefix = prefix.substring(0, prefix.length() - 1);
            }

            if (!mapping.endsWith("/*")) {
              if (mapping.endsWith("/")) {
                mapping += "*";
              } else {
                mapping += "/*";
              }
            }

            JrLibertyJaxRsServlet libertyJaxRsServlet = (JrLibertyJaxRsServlet)reg;
            WasRebelServletConfig servletConfig = libertyJaxRsServlet.getServletConfig();
            servletConfig.rebelSetMapping(mapping);
            // Writes into the init-parameter map that the config returns.
            servletConfig.getInitParams().put("resteasy.servlet.mapping.prefix", prefix);
            LOGGER.info("Registration after reload" + reg);
          }
        }
      }
    }
    return false;
  }

  public void beforeRequest() throws Exception {

  }

  public void requestFinally() throws Exception {

  }

  public int priority() {
    return 0;
  }

  /**
   * Uses the same lock as rawRequest's drain.
   */
  public void onClassEvent(int eventType, Class<?> klass) throws Exception {
    synchronized (reloadedAppClasses) {
      reloadedAppClasses.add(klass);
    }
  }

  /**
   * Classification order matters: a path annotation wins over a provider annotation, which wins
   * over being an application subclass. The scanned resource and provider sets belong to the
   * caller and accumulate, so every call re-sends all classes gathered so far to each listener.
   * Null or empty input returns an empty set, calls no listener and leaves alreadyProcessedClasses
   * untouched.
   */
  public static Set<Class<?>> rerunServletContextInitializer(Set<Class<?>> classes, RebelServletContext rebelServletContext, Set<Class<?>> alreadyProcessedClasses, Set<Class<?>> scannedResourceClass, Set<Class<?>> scannedProviderClass, Class<? extends Annotation> pathClass, Class<? extends Annotation> providerClass, Class<?> applicationClass) {
    LOGGER.info("Rerunning initializer with {}", classes);
    Set<Class<?>> scannedAppClasses = new HashSet<>();
    Set<Class<?>> newAppClasses = new HashSet<>();
    if (classes != null && !classes.isEmpty()) {
      for (Class<?> clazz : classes) {
        if (clazz.isAnnotationPresent(pathClass)) {
          scannedResourceClass.add(clazz);
        } else if (clazz.isAnnotationPresent(providerClass)) {
          scannedProviderClass.add(clazz);
        } else if (applicationClass.isAssignableFrom(clazz)) {
          scannedAppClasses.add(clazz);
        }
      }

      for (JrResteasyScannerListener listener : JrResteasyScannerListenersRegistry.get(rebelServletContext)) {
        LOGGER.info("Adding resource classes '{}' and provider classes '{}' to '{}'", new Object[] {scannedResourceClass, scannedProviderClass, listener});
        for (Class<?> resourceClass : scannedResourceClass) {
          listener.addScannedResourceClass(resourceClass.getName());
        }
        for (Class<?> foundProviderClass : scannedProviderClass) {
          listener.addScannedProviderClass(foundProviderClass.getName());
        }
      }

      // Every input class is marked processed, including those that matched no category.
      alreadyProcessedClasses.addAll(classes);

      for (Class<?> scannedAppClass : scannedAppClasses) {
        JrJaxRsServletRegistry jaxRsServletRegistry = JrJaxRsServletRegistry.getInstance(WEBSPHERE_CONTEXT_KEY);
        Set<JrJaxRsServlet> registrations = jaxRsServletRegistry.getRegistrationsByContextAndClass(rebelServletContext, scannedAppClass);
        // Only application classes with no registration for this context and class are reported as
        // new.
        if (registrations.isEmpty()) {
          newAppClasses.add(scannedAppClass);
        }
      }
    }

    return newAppClasses;
  }
}
