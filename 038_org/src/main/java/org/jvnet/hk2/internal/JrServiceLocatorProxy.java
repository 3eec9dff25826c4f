/*
 * Wraps a service locator so that each call made through the proxy first checks for changed binder
 * classes, service implementation classes and inhabitant files, then forwards the call to the real
 * locator. Class change events land in onClassEvent, which only records the class under
 * classEventLock. The next reload swaps that set out and either re-reifies changed service classes
 * or removes a changed binder's descriptors and binds it again. registerBinders and
 * registerServiceClass fill the monitored class sets. addInhabitantsFileMappings fills the file
 * monitors, and a changed file has its mapped descriptors removed before it is reloaded.
 */
package org.jvnet.hk2.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.glassfish.hk2.api.ActiveDescriptor;
import org.glassfish.hk2.api.Descriptor;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.Binder;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;
import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.hk2.utils.BinderContextUtils;

/**
 * Jrebel ServiceLocator proxy
 */
public class JrServiceLocatorProxy implements MethodHandler, JrServiceLocatorReloader, ClassEventListener {

  private static final Logger log = LoggerFactory.getLogger("HK2");
  
  private static final Reloader reloader = ReloaderFactory.getInstance();
  
  /**
   * Keyed by binder instance: the descriptors registered while that binder ran, so a changed
   * binder's earlier output can be removed before it is bound again; reload iterates over a copy
   * of the entries.
   */
  private final Map<Binder, List<SystemDescriptor<?>>> descriptorsByBinders = Collections
      .synchronizedMap(new HashMap<Binder, List<SystemDescriptor<?>>>());
  
  /**
   * Event listener for class events
   */
  private final ClassEventListener cel = WeakUtil.weak(this);
  
  /**
   * Both sets are passed to checkAndReload before every forwarded call; the service set also
   * decides which changed classes get re-reified.
   */
  private final Set<Class<?>> monitoredBinderClasses = Collections.synchronizedSet(new HashSet<Class<?>>());
  private final Set<Class<?>> monitoredServiceClasses = Collections.synchronizedSet(new HashSet<Class<?>>());
  /**
   * Inhabitants file URL to the descriptors it produced; these are removed when the file's monitor
   * reports a change.
   */
  private final Map<URL, Set<Descriptor>> mappings = new HashMap<URL, Set<Descriptor>>();

  /**
   * For checking inhabitant file changes
   * */
  private final Map<MonitoredResource, URL> monitoredResources = new HashMap<MonitoredResource, URL>();

  /**
   * Original service locator
   * */
  private ServiceLocator serviceLocator;
  
  /**
   * Changed classes accumulated from class change events
   * until the next reload
   */
  private Set<Class<?>>serviceClassesReSet = new HashSet<Class<?>>();

  /**
   * Guards serviceClassesReSet and the change flag between class events and reload
   */
  private final Object classEventLock = new Object();
  
  /**
   * Flag of accumulated class change detection
   */
  private volatile boolean isClassChangeDetected = false;

  /**
   * Creates a proxy for given service locator
   */
  public JrServiceLocatorProxy(ServiceLocator target) {
    serviceLocator = target;
    log.debug("Proxy created for ServiceLocator '{}'", serviceLocator.getName());
  }
  
  @Override
  public int priority() {
    return 999000;
  }

  @Override
  public void onClassEvent(int eventType, Class<?> clazz) {
    // The event only records the class and raises the flag; the rebinding itself is deferred until
    // the next reload, which runs under the proxy's own lock.
    synchronized (classEventLock) {
      isClassChangeDetected = true;
      serviceClassesReSet.add(clazz);
    }
  }

  /**
   * Intercept calls and re-run binding before
   */
  @Override
  public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
    // Locking on the handler serializes reload and the forwarded call, so two callers never re-run
    // binders or remove descriptors at the same time.
    synchronized (this) {
      reload();
      
      try {
        // The call goes to the wrapped locator, not to self or proceed, so the proxy's handler is
        // not entered again.
        return thisMethod.invoke(serviceLocator, args);
      } catch (InvocationTargetException e) {
        // Unwrapping makes the caller see the exception the locator itself threw rather than the
        // reflection wrapper; only a wrapper without a cause is rethrown as is.
        Throwable cause = e.getCause();
        if (cause != null) {
          log.info("Revert to " + cause + " from: " + e, e);
          throw cause;
        }
        throw e;
      }
    }
  }

  /** Reload if needed */
  void reload() {
    StopWatch sw = log.createStopWatch("HK2#reload");
    try {
      // The capacity covers only the binder classes; the list grows when the service classes are
      // appended.
      List<Class<?>> clazzes = new ArrayList<Class<?>>(monitoredBinderClasses.size());
      clazzes.addAll(monitoredBinderClasses);
      clazzes.addAll(monitoredServiceClasses);
      // This check runs before the flag is tested, so any class events it raises through the
      // registered listeners are handled in this same call.
      ReloaderUtil.checkAndReload(clazzes);
      
      Set<URL> changedResourceURLs = getChangedResourceURLs();
      if (isClassChangeDetected || !changedResourceURLs.isEmpty()) {
        log.infoEcho("Reloading ServiceLocator " + serviceLocator.getName() + "'.");
        
        if (isClassChangeDetected) {
          /* 
           * Save reloaded classes and run re-visit. Classes set cleared for 
           * accepting events
           */
          Set <Class<?>> reloadedClassesTemp;
          // The set is swapped rather than cleared under the lock, so events arriving while
          // binders re-run go into the fresh set and trigger the next reload instead of changing
          // the set being iterated.
          synchronized (classEventLock) {
            reloadedClassesTemp = serviceClassesReSet;
            isClassChangeDetected = false;
            serviceClassesReSet = new HashSet<Class<?>>();
          }

          /*
           * Re-reify descriptors of changed monitored service classes
           */
          if (!monitoredServiceClasses.isEmpty()) {
            // rerife exists only on JrServiceLocator; for any other locator the changed service
            // classes are dropped, because the set was already swapped out.
            if (serviceLocator instanceof JrServiceLocator) {
              JrServiceLocator jrServiceLocator = (JrServiceLocator) serviceLocator;
              for (Class<?> clazz : reloadedClassesTemp) {
                if (monitoredServiceClasses.contains(clazz)) {
                  log.debug("Changed class \"" + clazz.getName() + "\" detected.");
                  jrServiceLocator.rerife(clazz);
                }
              }
            }
          }

          // check modifed binder classes
          for (Map.Entry<Binder, List<SystemDescriptor<?>>> e : new ArrayList<Map.Entry<Binder, List<SystemDescriptor<?>>>>(descriptorsByBinders.entrySet())) {
            Binder binder = e.getKey();
            // if binder class is changed then re-run it
            if (reloadedClassesTemp.contains(binder.getClass())) {
              List<SystemDescriptor<?>> descriptors = e.getValue();
              if (descriptors != null) {
                log.debug("Removing descriptors " + descriptors);
                for (SystemDescriptor<?> descriptor : descriptors) {
                  // Old descriptors are removed first so that re-running the binder does not leave
                  // duplicates beside the new ones.
                  ServiceLocatorUtilities.removeOneDescriptor(serviceLocator, descriptor);
                }
              }
              // bind as new
              log.debug("Rerunnig binder " + binder);
              ServiceLocatorUtilities.bind(serviceLocator, binder);
            }
          }
        }
        
        if (!changedResourceURLs.isEmpty()) {
          for (URL url : changedResourceURLs) {
            log.infoEcho("Resource {} has changed.", url);
            // A URL with no mapping is simply reloaded; the mapping entry itself is not replaced
            // here.
            Set<Descriptor> descriptors = mappings.get(url);
            if (descriptors != null) {
              log.debug("Removing descriptors " + descriptors);
              for (Descriptor descriptor : descriptors) {
                ServiceLocatorUtilities.removeOneDescriptor(serviceLocator, descriptor);
              }
            }
            // and reload inhabitants file
            InhabitantsFileReloader.reloadInhabitantsFileByUrls(serviceLocator, url);
          }
        }
      }
    } finally {
      sw.stop();
    }
  }

  /** On binder adding register monitor for it's class */
  @Override
  public void registerBinders(List<SystemDescriptor<?>> descriptors) {
    StopWatch sw = log.createStopWatch("HK2#registerBinders");
    try {
      
      log.trace("{} {} Call to register binder for services {} ",
          serviceLocator.getName(), BinderContextUtils.class.getClassLoader(), toClassNames(descriptors));
      // The binder is looked up from BinderContextUtils and may be null, for example when
      // descriptors are added outside a binder.
      Binder binder = BinderContextUtils.getCurrentBinder();
      if (binder != null) {
        // Only reloadable binder classes are tracked, since only they can raise class events.
        if (reloader.isReloadableClass(binder.getClass())) {
          log.debug("Current binder class is " + binder.getClass() + ", registering descriptors " + descriptors
              + " in service locator " + serviceLocator.getName());
          // A later registration by the same binder instance replaces its earlier descriptor list.
          descriptorsByBinders.put(binder, descriptors);
          monitoredBinderClasses.add(binder.getClass());

          // The weak wrapper cel is registered rather than this.
          reloader.addHierarchyReloadListener(binder.getClass(), cel);
        } else if (!reloader.isReloadableClass(binder.getClass())) {
          log.trace("Register binders called with descriptor classes {} but binder {} in not reloadable class", toClassNames(descriptors), binder.getClass());
        } else {
          log.trace("Register binders called with descriptor classes {} but no binder detected", toClassNames(descriptors));
        }
      } else {
        log.trace("{} Binder is null for descriptors {}", serviceLocator.getName(), toClassNames(descriptors));
      }
      
      /*
       * Monitor implementation classes of the registered descriptors.
       */
      registerServiceClasses(descriptors);
    } finally {
      sw.stop();
    }
  }

  /**
   * Monitor reloadable implementation classes of reified descriptors
   */
  private void registerServiceClasses(List<SystemDescriptor<?>>descriptors) {
    if (descriptors != null) {
      for (SystemDescriptor<?>descriptor: descriptors) {
        Class<?>clazz = null;

        // Descriptors that are not reified yet, or reified without an implementation class, are
        // skipped; registerServiceClass covers them once the locator reifies them.
        if (descriptor.isReified()) {
          clazz = descriptor.getImplementationClass();
          if (clazz == null)
            continue;
        }
        
        // we have class, lets check it
        if (clazz != null) {
          
          if (reloader.isReloadableClass(clazz)) {
            monitoredServiceClasses.add(clazz);
            reloader.addHierarchyReloadListener(clazz, cel);
          }
        }
      }
    }
  }
  
  /**
   * Register service class. Called after the service locator reifies
   * a descriptor
   */
  public void registerServiceClass(ActiveDescriptor<?> systemDescriptor) {
    // Single-descriptor counterpart of registerServiceClasses, applying the same reloadable-class
    // test.
    if (systemDescriptor != null && systemDescriptor.isReified()) {
      Class<?> clazz = systemDescriptor.getImplementationClass();
      if (reloader.isReloadableClass(clazz)) {
        monitoredServiceClasses.add(clazz);
        reloader.addHierarchyReloadListener(clazz, cel);
      }
    }
  }

  /** Register inhabitants files to monitor changes */
  @Override
  public void addInhabitantsFileMappings(Map<URL, Set<Descriptor>> newMappings) {
    for (URL url : newMappings.keySet()) {
      log.infoEcho("{} will be monitored for changes", url.toString());
    }
    // putAll replaces the descriptor set of a URL that was already registered.
    mappings.putAll(newMappings);
    createResourceMonitors(newMappings.keySet());
  }

  /** Create resource monitors for given URLs */
  private void createResourceMonitors(Collection<URL> urls) {
    for (URL url : urls) {
      MonitoredResource resource = new MonitoredResource(ResourceUtil.asResource(url));
      monitoredResources.put(resource, url);
    }
  }

  /** Returns changed resources */
  private Set<URL> getChangedResourceURLs() {
    Set<URL> urls = new HashSet<URL>();
    // Each monitor is asked separately; the result holds one URL per changed file, so a file
    // reported twice is handled once.
    for (Map.Entry<MonitoredResource, URL> entry : monitoredResources.entrySet()) {
      if (entry.getKey().modified()) {
        urls.add(entry.getValue());
      }
    }
    return urls;
  }
  
  /**
   * Used only in log messages: each implementation name followed by ", ", e.g. "a.B, c.D, "; an
   * empty collection gives an empty string.
   */
  private static String toClassNames(Collection<? extends Descriptor> descriptors) {
    StringBuilder sb = new StringBuilder();
    for (Descriptor descriptor: descriptors) {
      sb.append(descriptor.getImplementation()).append(", ");
    }
    return sb.toString();
  }
}
