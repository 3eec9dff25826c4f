/*
 * Watches a WebSphere JAX-RS module for changed class files or reloaded application classes, and
 * on each request rescans the module and refreshes its endpoints. registerJrJaxRsWebEndpoint
 * records each endpoint's application class and servlet context and subscribes to reload events
 * for that class. initModuleWatchers builds one combined directory watcher over the module's class
 * roots. onClassEvent collects reloaded classes, and beforeRequest acts on them or on the
 * watcher's change flag: it merges rescanned provider and path classes into the registered
 * WebSphere endpoints, marks their servlets dirty and updates changed application paths. It then
 * publishes endpoints for scanned application classes that have no registration yet and reloads
 * the webapp.
 */
package org.zeroturnaround.jrebel.websphere.internal;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServlet;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServletRegistry;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.was.WasRebelServletConfig;
import org.zeroturnaround.javarebel.was.jaxrs.JrEndpointInfo;
import org.zeroturnaround.javarebel.was.jaxrs.JrIBMRestServlet;
import org.zeroturnaround.javarebel.was.jaxrs.JrJaxRsModuleInfo;
import org.zeroturnaround.javarebel.was.jaxrs.JrJaxRsWebEndpoint;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class JrJaxRsModuleInfoReloader implements RequestListener, ClassEventListener {

  private final static Logger LOG = LoggerFactory.getInstance().productPrefix("WebSphere");

  /**
   * Key for the shared servlet registry; JrRestEasyReloader uses the same value.
   */
  public static final String WEBSPHERE_CONTEXT_KEY = "WAS";

  private final JrJaxRsModuleInfo jrJaxRsModuleInfo;

  /**
   * Null until initModuleWatchers runs; beforeRequest then relies only on reloaded classes to
   * trigger a rescan.
   */
  private Watcher watcher = null;

  /**
   * Used as a set of servlet contexts: the value always equals the key, and only the key set is
   * read.
   */
  private Map servletContextMap = Collections.synchronizedMap(new WeakIdentityHashMap());

  /**
   * Classes reported by onClassEvent; cleared at the end of beforeRequest once a change has been
   * handled.
   */
  private Set<Class<?>> reloadedAppClasses = new HashSet<>();

  /**
   * Application classes of registered endpoints, checked for reload on every request;
   * copy-on-write so that registering from another thread cannot disturb iteration during a
   * request.
   */
  private Collection<Class<?>> watchedClasses = new CopyOnWriteArraySet<>();

  public JrJaxRsModuleInfoReloader(JrJaxRsModuleInfo jrJaxRsModuleInfo) {
    this.jrJaxRsModuleInfo = jrJaxRsModuleInfo;
    // Subscribes for request callbacks so that beforeRequest runs per request.
    RequestIntegrationFactory.getInstance().addRequestListener(WeakUtil.weak(this));
  }

  /**
   * If the application class cannot be loaded, only a warning is logged: no registration or reload
   * subscription is made, but the servlet context is still recorded below.
   */
  public void registerJrJaxRsWebEndpoint(Object servletContext, String servletName, JrJaxRsWebEndpoint endpoint, ClassLoader classLoader, Object servletConfig, JrIBMRestServlet servlet) {
    try {
      Class<?> applicationClass = classLoader.loadClass(endpoint.jrGetAppClassName());
      JrWASJAXRSServlet registration = new JrWASJAXRSServlet(servletContext, servletName, applicationClass, endpoint, servletConfig, servlet);
      JrJaxRsServletRegistry.addRegistration(registration, WEBSPHERE_CONTEXT_KEY);
      watchedClasses.add(applicationClass);
      ReloaderFactory.getInstance().addClassReloadListener(applicationClass, WeakUtil.weakCEL(this));
    } catch (ClassNotFoundException e) {
      LOG.warn("Failed to load app class {} from {}", endpoint.jrGetAppClassName(), classLoader);
    }
    // Repeated registrations for the same context leave a single entry.
    if (!servletContextMap.containsKey(servletContext)) {
      servletContextMap.put(servletContext, servletContext);
    }
  }

  /**
   * Builds the watcher only on the first call; later calls with other loaders or URLs are ignored.
   * If creating a directory watcher throws, the watchers made so far are still combined, giving a
   * watcher over fewer roots.
   */
  public void initModuleWatchers(ClassLoader appClassLoader, Collection<URL> urls) {
    if (watcher == null) {
      List<DirWatcher> watchersList = new ArrayList<>();
      try {
        for (File root : getSourceRoots(appClassLoader, urls)) {
          watchersList.add(DirWatcher.make(root, ClassFilePathFilter.INSTANCE));
        }
      } catch (Exception e) {
        LOG.error("failed to create dirwatchers for " + appClassLoader, e);
      }
      watcher = MultiWatcher.make(watchersList);
    }
  }

  /**
   * With URLs, each URL maps to its rebel.xml classpath directories if it has any, or else to
   * itself if it is a directory whose path lacks ".overlay", so a jar URL without sources adds
   * nothing. With null or empty URLs, it falls back to the class loader's rebel sources.
   */
  private List<File> getSourceRoots(ClassLoader classLoader, Collection<URL> rootURLs) {
    List<File> result = new ArrayList<>();
    if (rootURLs != null && rootURLs.size() > 0) {
      for (URL url : rootURLs) {
        RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
        if (sources != null) {
          for (RebelSource source : sources) {
            result.add(source.getDir());
          }
        } else {
          File rootAsFile = ResourceUtils.getFile(url);
          if (rootAsFile.isDirectory() && !rootAsFile.getPath().contains(".overlay")) {
            result.add(rootAsFile);
          }
        }
      }
    } else {
      RebelSource[] sources = IntegrationFactory.getInstance().getRebelSources(classLoader);
      if (sources != null) {
        for (RebelSource source : sources) {
          LOG.info("Add rebel source '{}'", source.getDir());
          result.add(source.getDir());
        }
      }
    }
    LOG.info("Module roots " + result);
    return result;
  }


  /**
   * The event type is ignored, so any event for a subscribed class counts as a reload.
   */
  public void onClassEvent(int eventType, Class<?> klass) throws Exception {
    reloadedAppClasses.add(klass);
  }

  public boolean rawRequest(Object context, Object request, Object response) throws Exception {
    return false;
  }

  public void beforeRequest() throws Exception {
    // Runs even when nothing is registered; the early return below only skips the rescan.
    ReloaderUtil.checkAndReload(watchedClasses);
    if (watchedClasses.isEmpty() || servletContextMap.isEmpty()) {
      return;
    }
    // Parsed as (watcher present and changed) or (classes were reloaded).
    if (watcher != null && watcher.hasChanged() || !reloadedAppClasses.isEmpty()) {
      // Without a builder no rescan happens, yet the reloaded classes are still cleared below, so
      // those events are dropped.
      if (jrJaxRsModuleInfo.getJrJaxRsModuleInfoBuilder() != null) {
        Set<String> scannedAppPathClassNames = new HashSet<>();
        Set<String> scannedProviderAndPathClassNames = new HashSet<>();
        // jrRescan fills both sets passed in.
        jrJaxRsModuleInfo.getJrJaxRsModuleInfoBuilder().jrRescan(scannedAppPathClassNames, scannedProviderAndPathClassNames);

        // Starts as every scanned application class; each one that already has a registration is
        // removed, and the leftovers are new applications. Example: the scan finds A and B and
        // only A is registered, so B gets published.
        Set<String> unusedAppPathClassNames = new HashSet<>(scannedAppPathClassNames);

        // Iterates a copy of the keys so that contexts registered concurrently do not disturb the
        // loop.
        for (Object servletContext : new ArrayList<Object>(servletContextMap.keySet())) {
          JrJaxRsServletRegistry servletRegistry = JrJaxRsServletRegistry.getInstance(WEBSPHERE_CONTEXT_KEY);
          for (JrJaxRsServlet jrJaxRsServlet : servletRegistry.getRegistrationsByContext(servletContext)) {
            if (jrJaxRsServlet instanceof JrWASJAXRSServlet) {
              JrWASJAXRSServlet jrWASJAXRSServlet = (JrWASJAXRSServlet)jrJaxRsServlet;
              JrJaxRsWebEndpoint endpoint = jrWASJAXRSServlet.getEndpoint();
              JrEndpointInfo endpointInfo = endpoint.getJrEndpointInfo();
              // Names are added, never removed, so classes that disappeared stay in the endpoint's
              // set.
              endpointInfo.jrGetProviderAndPathClassNames().addAll(scannedProviderAndPathClassNames);
              jrWASJAXRSServlet.getServlet().jrMarkDirty();
              //refresh the app path in case the application class changed it
              Class applicationClass = jrJaxRsServlet.getApplicationClass();
              String oldAppPath = endpointInfo.getAppPath();
              String newAppPath = endpointInfo.getAppPathFromClass(applicationClass);
              // Example: the application class's path changes from "api" to "rest", so the
              // endpoint info, the endpoint address and, for a WasRebelServletConfig, the servlet
              // mapping all take "rest".
              if (!MiscUtil.objectEquals(oldAppPath, newAppPath)) {
                endpointInfo.setAppPath(newAppPath);
                endpoint.setEndpointInfoAddress(newAppPath);
                if (jrWASJAXRSServlet.getServletConfig() instanceof WasRebelServletConfig) {
                  ((WasRebelServletConfig)jrWASJAXRSServlet.getServletConfig()).rebelSetMapping(newAppPath);
                }
              }

              unusedAppPathClassNames.remove(applicationClass.getName());
            }
          }
        }

        if (!unusedAppPathClassNames.isEmpty()) {
          LOG.info("New JAX-RS apps " + unusedAppPathClassNames);
          jrJaxRsModuleInfo.getJrJaxRsModuleInfoBuilder().jrAddEndpoints(unusedAppPathClassNames, scannedProviderAndPathClassNames);
          try {
            // The exit and reloadWebapp sit in finally, so the webapp is reloaded even if
            // publishing an endpoint throws.
            MonitorUtil.enter("was-no-isInitialized-check");
            for (String unusedAppPathClassName : unusedAppPathClassNames) {
              Object endpointInfo = jrJaxRsModuleInfo.jrGetEndpointInfoByClass(unusedAppPathClassName);
              // A lookup may return a list of endpoint infos; only its first element is published.
              if (endpointInfo instanceof List) {
                List list = (List)endpointInfo;
                if (!list.isEmpty()) {
                  endpointInfo = list.iterator().next();
                }
              }

              if (endpointInfo != null) {
                jrJaxRsModuleInfo.jrPublishEndpoint(endpointInfo);
              }
            }
          } finally {
            MonitorUtil.exit("was-no-isInitialized-check");
            jrJaxRsModuleInfo.reloadWebapp();
          }
        }
      }
      // Cleared only after a change was handled; with no change, the set is already empty.
      reloadedAppClasses.clear();
    }
  }

  public void requestFinally() throws Exception {
  }

  public int priority() {
    return 0;
  }
}
