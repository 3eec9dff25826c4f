/*
 * Refreshes Grails state for each reloaded class that is not a generated proxy. It reinitializes
 * services and controllers. It clears the Spring, Grails and JavaBeans introspection caches and
 * the cached state of the artefact transformers. It then queues a plugin-manager notification in
 * the shared Grails3Reloader collector, which runs it at the next dispatch.
 */
package org.zeroturnaround.jrebel.grails3;

import grails.compiler.ast.ClassInjector;
import grails.util.Holders;

import java.beans.Introspector;

import org.grails.compiler.injection.AbstractGrailsArtefactTransformer;
import org.grails.compiler.injection.GrailsAwareInjectionOperation;
import org.grails.core.artefact.ControllerArtefactHandler;
import org.grails.core.artefact.ServiceArtefactHandler;
import org.grails.core.util.ClassPropertyFetcher;
import org.springframework.beans.CachedIntrospectionResults;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class GrailsClassEventListener implements ClassEventListener {

  private static final Logger LOG = LoggerFactory.getLogger("grails3");

  /**
   * These handlers are used only to test whether a class is a service artefact or a controller
   * artefact.
   */
  private static final ServiceArtefactHandler SERVICE_ARTEFACT_HANDLER       =
    new ServiceArtefactHandler();
  private static final ControllerArtefactHandler CONTROLLER_ARTEFACT_HANDLER   =
    new ControllerArtefactHandler();

  private final Grails3Reloader grails3Reloader;

  public GrailsClassEventListener(Grails3Reloader grails3Reloader) {
    this.grails3Reloader = grails3Reloader;
  }

  @Override
  public void onClassEvent(int eventType, Class<?> klass) {
    // 1 is the reload event; generated proxy classes are skipped
    if (eventType == 1 && !klass.getName().contains("_$$_")) {
      processClassChange(klass);
    }
  }

  private void processClassChange(final Class<?> klass) {
    LOG.debug("Processing changed class {}", klass);
    // Only service and controller classes are reinitialized. Every other changed class still gets
    // the cache clearing below.
    if (SERVICE_ARTEFACT_HANDLER.isArtefactClass(klass) || CONTROLLER_ARTEFACT_HANDLER.isArtefactClass(klass)) {
      ReloaderFactory.getInstance().reinitClass(klass);
    }

    // Clear Spring and Grails cached introspection results for the class loader
    clearIntrospectionResults(klass.getClassLoader());

    ClassPropertyFetcher.clearClassPropertyFetcherCache();

    Introspector.flushFromCaches(klass);

    ClassInjector[] classInjectors = GrailsAwareInjectionOperation.getClassInjectors();

    for (ClassInjector classInjector : classInjectors) {
      // Only injectors that extend AbstractGrailsArtefactTransformer have cached state to clear;
      // the other injectors are left untouched.
      if (classInjector instanceof AbstractGrailsArtefactTransformer) {
        ((AbstractGrailsArtefactTransformer) classInjector).clearCachedState();
      }
    }

    // Inform plugins of the class change before the next dispatch
    grails3Reloader.getFileChangeCallbackCollector().addCallback(new Runnable() {
      @Override
      public void run() {
        // The callback is added together with the changed class, and it reads the plugin manager
        // from Holders only when it runs, not when it is queued.
        Holders.getPluginManager().informOfClassChange(klass);
      }
    }, klass);
  }

  /**
   * Spring's cache is cleared first. Then the Grails copy of CachedIntrospectionResults is looked
   * up by name through this class's loader and called reflectively. Any exception in that step,
   * such as the class being absent, is swallowed, which leaves only Spring's cache cleared.
   */
  private void clearIntrospectionResults(ClassLoader classLoader) {
    CachedIntrospectionResults.clearClassLoader(classLoader);
    try {
      Class<?> cachedIntrospectionResults =
          ReflectionUtil.getClassForAnyName(getClass().getClassLoader(),
              "org.grails.beans.support.CachedIntrospectionResults"
          );
      ReflectionUtil.invokeStaticByArgs(
        cachedIntrospectionResults,
        "clearClassLoader",
        classLoader);
    }
    catch (Exception e) {
    }

  }

  @Override
  public int priority() {
    return 0;
  }
}
