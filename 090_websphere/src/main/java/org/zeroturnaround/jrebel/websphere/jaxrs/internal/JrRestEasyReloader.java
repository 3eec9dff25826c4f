/*
 * Updates servlet mappings of dynamically registered Liberty RESTEasy servlets when their
 * application classes are reloaded, and offers a static helper that feeds newly found classes to
 * RESTEasy scanner listeners. registerDynamic watches the application class, registers a
 * JrLibertyJaxRsServlet under the "WAS" key and flags the context. On each raw request, reloaded
 * watched classes have their path annotation read reflectively and turned into a servlet mapping
 * plus a "resteasy.servlet.mapping.prefix" init parameter. rerunServletContextInitializer sorts
 * classes into resource, provider and application classes and returns application classes not yet
 * registered for the context.
 */
package org.zeroturnaround.jrebel.websphere.jaxrs.internal;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServlet;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServletRegistry;
import org.zeroturnaround.javarebel.jaxrs.JrResteasyScannerListener;
import org.zeroturnaround.javarebel.jaxrs.JrResteasyScannerListenersRegistry;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;
import org.zeroturnaround.javarebel.was.WasRebelServletConfig;
import org.zeroturnaround.jrebel.websphere.jaxrs.JrLibertyJaxRsServlet;

public class JrRestEasyReloader implements RequestListener {
  private static final Logger LOGGER = LoggerFactory.getInstance().productPrefix("WebSphere");
  public static final String WEBSPHERE_CONTEXT_KEY = "WAS";
  private final Object initializer;
  private final Collection<Class<?>> watchedClasses = new HashSet<Class<?>>();
  
  /**
   * Annotation type known only at runtime; its value is read reflectively in rawRequest.
   */
  private final Class<?> applicationPathClazz;

  public JrRestEasyReloader(Object initializer, Class<?> applicationPathClazz) {
    super();
    this.initializer = initializer;
    this.applicationPathClazz = applicationPathClazz;
    
    // Request to track if app classes are reloaded
    RequestIntegrationFactory.getInstance().addRequestListener(WeakUtil.weak(this));

    // Initialize ReloadedClassCollector
    ReloadedClassCollector.getReloadedClasses(this);    
  }

  public void registerDynamic(RebelServletContext servletContext, String servletName, Class<?> appClazz, WasRebelServletConfig servletConfig) {
    
    LOGGER.info("servletContext " + servletContext);
    LOGGER.info("servletConfig " + servletConfig);
    LOGGER.info("servletName " + servletName);
    LOGGER.info("appClazz " + appClazz);
    
    // The class is watched before its registration exists, so a reload arriving in between finds
    // no registration and changes nothing.
    synchronized (watchedClasses) {
      watchedClasses.add(appClazz);
    }
    
    JrLibertyJaxRsServlet jrJaxRsServlet = new JrLibertyJaxRsServlet(servletContext, servletName, appClazz, servletConfig);
    JrJaxRsServletRegistry.addRegistration(jrJaxRsServlet, WEBSPHERE_CONTEXT_KEY);
    
    servletContext.setAttribute("jrResteasyBeforeRequest", true);    
  }

  /**
   * Unlike JrJaxRsModuleInfoReloader, the work is done here; the method always returns false.
   */
  @Override
  public boolean rawRequest(Object context, Object request, Object response) throws Exception {

    // Get reloaded app classes
    Set<Class<?>> reloadedAppClasses = ReloadedClassCollector.getReloadedClasses(this).keySet();
    synchronized (watchedClasses) {
      reloadedAppClasses.retainAll(watchedClasses);
    }

    // Update servlet mappings of reloaded app classes
    if (!reloadedAppClasses.isEmpty()) {
      
      JrJaxRsServletRegistry instance = JrJaxRsServletRegistry.getInstance(WEBSPHERE_CONTEXT_KEY);
      
      for (Class clazz : reloadedAppClasses) {
        
        List<JrJaxRsServlet> registrationsByClass = instance.getRegistrationsByClass(clazz);
        for(JrJaxRsServlet reg : registrationsByClass) {

          if (reg instanceof JrLibertyJaxRsServlet) {
            LOGGER.info("Registration before reload" + reg);

            // A reloaded class without the path annotation keeps its current mapping.
            Object path = clazz.getAnnotation(applicationPathClazz);
            if (path == null) {
              continue;
            }
            // Invoked reflectively because applicationPathClazz has no compile-time annotation
            // type.
            String mapping = (String)path.getClass().getDeclaredMethod("value").invoke(path);
            String prefix = null;

            if (!mapping.startsWith("/")) {
              mapping = "/" + mapping;
            }
            prefix = mapping;
            if (prefix.endsWith("/*")) {
              prefix = prefix.substring(0, prefix.length() - 1);
            }
            // A lone "/" prefix is kept so the root application still has a prefix.
            if (!prefix.equals("/") && prefix.endsWith("/")) {
              prefix = prefix.substring(0, prefix.length() - 1);
            }
            if (!mapping.endsWith("/*")) {
              if (mapping.endsWith("/")) {
                mapping = mapping + "*";
              } else {
                mapping = mapping + "/*";
              }
            }

            JrLibertyJaxRsServlet libertyJaxRsServlet = (JrLibertyJaxRsServlet)reg;
            WasRebelServletConfig servletConfig =  libertyJaxRsServlet.getServletConfig();
            // Both the mapping and the RESTEasy prefix change, so they always describe the same
            // path.
            servletConfig.rebelSetMapping(mapping);
            servletConfig.getInitParams().put("resteasy.servlet.mapping.prefix", prefix);
            LOGGER.info("Registration after reload" + reg);
          }
        }
      }
    }

    return false;
  }

  @Override
  public void beforeRequest() throws Exception {
    
  }

  @Override
  public void requestFinally() throws Exception {
  }

  @Override
  public int priority() {
    return 0;
  }

  /**
   * Classification order matters: a path annotation wins over a provider annotation, which wins
   * over being an application subclass. The two scanned sets belong to the caller and accumulate,
   * so every listener gets all earlier scanned names again on each call. Null or empty input
   * returns an empty set without touching the caller's sets.
   */
  public static Set<Class<?>> rerunServletContextInitializer(final Set<Class<?>> classes, final RebelServletContext rebelServletContext, final Set<Class<?>> alreadyProcessedClasses, 
      final Set<Class<?>> scannedResourceClass, final Set<Class<?>> scannedProviderClass, final Class<? extends Annotation> pathClass, final Class<? extends Annotation> providerClass, 
      final Class<?> applicationClass) {

    LOGGER.info("Rerunning initializer with {}", classes);
    final Set<Class<?>> scannedAppClasses = new HashSet<Class<?>>();
    Set<Class<?>> newAppClasses = new HashSet<Class<?>>();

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

      // Each listener for this context gets every resource and provider class name.
      for (final JrResteasyScannerListener listener : JrResteasyScannerListenersRegistry.get(rebelServletContext)) {
        LOGGER.info("Adding resource classes '{}' and provider classes '{}' to '{}'", new Object[] {scannedResourceClass, scannedProviderClass, listener});
        for (Class<?> resourceClass : scannedResourceClass) {
          listener.addScannedResourceClass(resourceClass.getName());
        }
        for (Class<?> foundProviderClass : scannedProviderClass) {
          listener.addScannedProviderClass(foundProviderClass.getName());
        }
      }
      // All given classes are recorded as processed, including ones matching no category.
      alreadyProcessedClasses.addAll(classes);
      for (Class<?> scannedAppClass : scannedAppClasses) {
        JrJaxRsServletRegistry jaxRsServletRegistry = JrJaxRsServletRegistry.getInstance(WEBSPHERE_CONTEXT_KEY);
        Set<JrJaxRsServlet> registrations = jaxRsServletRegistry.getRegistrationsByContextAndClass(rebelServletContext, scannedAppClass);
        // Only application classes with no registration for this context and class are returned.
        if (registrations.isEmpty()) {
          newAppClasses.add(scannedAppClass);
        }
      }
    }
    return newAppClasses;
  }
}
