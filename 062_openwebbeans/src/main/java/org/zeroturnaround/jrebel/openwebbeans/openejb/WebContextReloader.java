/*
 * Links an object created by a web context to class reloads. Any event in the class hierarchy
 * marks the reloader dirty, and the next reload call reruns resource injection and then CDI
 * injection on the object. OpenEjbReloader keeps the reloaders keyed by application id and
 * instance.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import java.lang.ref.WeakReference;
import java.util.Collection;

import javax.naming.Context;

import org.apache.openejb.Injection;
import org.apache.openejb.InjectionProcessor;
import org.apache.openejb.core.WebContext;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;

public class WebContextReloader extends ClassEventListenerAdapter {

  private final Class<?> clazz;
  /**
   * Held weakly so that the reloader does not keep the instance alive; reload skips the work once
   * the instance is collected.
   */
  private final WeakReference<Object> instanceRef;
  private final WebContext webContext;
  /**
   * Volatile so that a flag set in onClassEvent is seen by a reload running on another thread.
   */
  private volatile boolean dirty;

  public static void create(Class<?> clazz, Object instance, WebContext webContext) {
    // Objects whose class cannot be reloaded get no reloader and are not registered.
    if (ReloaderFactory.getInstance().isReloadableClass(clazz)) {
      WebContextReloader reloader = new WebContextReloader(clazz, instance, webContext);
      ReloaderFactory.getInstance().addHierarchyReloadListener(clazz, reloader.weak);
      OpenEjbReloader.registerWebContextReloader(webContext.getAppContext().getId(), instance, reloader);
    }
  }

  public static void destroy(WebContext webContext, Object instance) {
    OpenEjbReloader.unregisterWebContextReloader(webContext.getAppContext().getId(), instance);
  }

  private WebContextReloader(Class<?> clazz, Object instance, WebContext webContext) {
    this.clazz = clazz;
    this.instanceRef = new WeakReference<Object>(instance);
    this.webContext = webContext;
  }

  public void reload() {
    // checkAndReload runs first so that any pending reload of clazz can fire onClassEvent and set
    // dirty before the check.
    ReloaderFactory.getInstance().checkAndReload(clazz);
    if (dirty) {
      dirty= false;
      Object instance = instanceRef.get();
      if (instance != null) {
        Context unwrap = InjectionProcessor.unwrap(webContext.getInitialContext());
        Collection<Injection> injections = OpenEjbReloader.getWebInjections(
            webContext.getAppContext().getId(), webContext.getId()
            );
        // The cast succeeds only if InjectionProcessor has been instrumented to implement
        // JrInjectionProcessor.
        JrInjectionProcessor injectionProcessor = (JrInjectionProcessor)new InjectionProcessor(instance, injections, unwrap);
        injectionProcessor.jrReconstruct(instance);
        if (webContext instanceof JrWebContext) {
          JrWebContext jwc = (JrWebContext)webContext;
          jwc.jrInject(instance, clazz);
        }
      }
    }
  }

  @Override
  public void onClassEvent(int eventType, Class<?> klass) {
    dirty = true;
  }
}
