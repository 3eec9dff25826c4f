/*
 * Keeps WebSphere JAX-RS endpoints in step with class reloads and changes in the module's class
 * directories. The constructor registers a weak wrapper of the reloader as a request listener and
 * primes ReloadedClassCollector. registerJrJaxRsWebEndpoint records each application class and
 * servlet context, and initModuleWatchers builds a single combined directory watcher. When
 * beforeRequest sees a reloaded application class or a directory change, it rescans the module,
 * refreshes every registered endpoint, and publishes endpoints for application classes that no
 * registered servlet covers. The watchedClasses monitor guards both watchedClasses and
 * servletContexts.
 */
package org.zeroturnaround.jrebel.websphere.jaxrs.internal;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServlet;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServletRegistry;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;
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

public class JrJaxRsModuleInfoReloader implements RequestListener {

  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("WebSphere");

  /**
   * Registry key shared with JrRestEasyReloader, which uses the same "WAS" value, so both
   * reloaders read and write the same JrJaxRsServletRegistry instance.
   */
  public static final String WEBSPHERE_CONTEXT_KEY = "WAS";

  private final JrJaxRsModuleInfo jrJaxRsModuleInfo;

  /**
   * Stays null until initModuleWatchers runs; beforeRequest then counts only reloaded classes as
   * changes.
   */
  private Watcher watcher = null;

  /**
   * Contexts seen by registerJrJaxRsWebEndpoint; guarded by the watchedClasses monitor rather than
   * its own.
   */
  private Set<Object> servletContexts = WeakUtil.createWeakIdentityHashSet();

  /**
   * Application classes whose reload triggers a rescan; also the lock for servletContexts.
   */
  private Collection<Class<?>> watchedClasses = new HashSet<Class<?>>();

  public JrJaxRsModuleInfoReloader(JrJaxRsModuleInfo jrJaxRsModuleInfo) {
    this.jrJaxRsModuleInfo = jrJaxRsModuleInfo;

    // Request to track if app classes are reloaded
    RequestIntegrationFactory.getInstance().addRequestListener(WeakUtil.weak(this));

    // Initialize ReloadedClassCollector
    ReloadedClassCollector.getReloadedClasses(this);
  }

  /**
   * If the application class cannot be loaded, only a warning is logged and no registration is
   * made, but the servlet context is still recorded below.
   */
  public void registerJrJaxRsWebEndpoint(Object servletContext, String servletName, JrJaxRsWebEndpoint endpoint, ClassLoader classLoader, Object servletConfig, JrIBMRestServlet servlet) {
    // Register app class to JrJaxRsServletRegistry
    try {
      Class<?> applicationClass = classLoader.loadClass(endpoint.jrGetAppClassName());
      JrWASJAXRSServlet registration = new JrWASJAXRSServlet(servletContext, servletName, applicationClass, endpoint, servletConfig, servlet);
      JrJaxRsServletRegistry.addRegistration(registration, WEBSPHERE_CONTEXT_KEY);

      // Watch for app class reloads
      synchronized (watchedClasses) {
        watchedClasses.add(applicationClass);
      }

    } catch(ClassNotFoundException e) {
      LOG.warn("Failed to load app class {} from {}", endpoint.jrGetAppClassName(), classLoader);
    }

    // Register context to check for JAX-RS app dir changes
    synchronized (watchedClasses) {
      servletContexts.add(servletContext);
    }
  }

  /**
   * The watcher is built only on the first call; later calls ignore their arguments. If creating
   * one DirWatcher throws, the loop stops and the watchers made so far are still combined, so only
   * part of the roots is watched.
   */
  public void initModuleWatchers(ClassLoader appClassLoader, Collection<URL> urls) {
    // Add watches for each app dir
    if (watcher == null) {
      List<DirWatcher> watchersList = new ArrayList<DirWatcher>();
      try {
        for (File root : getSourceRoots(appClassLoader, urls)) {
          watchersList.add(DirWatcher.make(root, ClassFilePathFilter.INSTANCE));
        }
      } catch(Exception e) {
        LOG.error("failed to create dirwatchers for " + appClassLoader, e);
      }
      this.watcher = MultiWatcher.make(watchersList); 
    }
  }

  /**
   * With a non-empty URL collection, each URL maps to its rebel.xml classpath sources, or failing
   * that to the URL's own directory; with null or empty URLs it falls back to the class loader's
   * rebel sources. The result may be empty.
   */
  private List<File> getSourceRoots(ClassLoader classLoader, Collection<URL> rootURLs) {
    List<File> result = new ArrayList<File>();
    
    if (rootURLs != null && rootURLs.size() > 0) {
      for(URL url : rootURLs) {
        RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
        if (sources != null) {
          for(RebelSource source : sources) {
            result.add(source.getDir());
          }
        } else {
          File rootAsFile = ResourceUtils.getFile(url);
          // Non-directory roots such as jar files are skipped, as are paths containing ".overlay".
          if (rootAsFile.isDirectory() && !rootAsFile.getPath().contains(".overlay")) {
            result.add(rootAsFile);
          }
        }
      }
    } else {
      RebelSource[] sources = IntegrationFactory.getInstance().getRebelSources(classLoader);
      if (sources != null) {
        for(RebelSource source : sources) {
          LOG.info("Add rebel source '{}'", source.getDir());
          result.add(source.getDir());
        }
      }
    }
    
    LOG.info("Module roots " + result);
    return result;
  }

  /**
   * Does nothing and returns false; the reload work happens in beforeRequest.
   */
  @Override
  public boolean rawRequest(Object context, Object request, Object response) throws Exception {
    return false;
  }

  @Override
  public void beforeRequest() throws Exception {

    // Unsynchronized early exit so requests stay cheap until both an application class and a
    // context have been registered.
    if(watchedClasses.isEmpty() || servletContexts.isEmpty()) {

      // Skip if no JAX-RS app classes or contexts are registered
      return;
    }

    // Get reloaded app classes
    Set<Class<?>> reloadedAppClasses = ReloadedClassCollector.getReloadedClasses(this).keySet();
    // Trims the collector's key set to registered application classes; e.g. reloads of Foo and
    // MyApp with only MyApp watched leave {MyApp}.
    synchronized (watchedClasses) {
      reloadedAppClasses.retainAll(watchedClasses);
    }

    // Check for app package changes either by dirwatcher events or reloaded classes
    if ((watcher != null && watcher.hasChanged() || !reloadedAppClasses.isEmpty())) {
      if (jrJaxRsModuleInfo.getJrJaxRsModuleInfoBuilder() != null) {

        // Both sets are filled by jrRescan as out-parameters.
        Set<String> scannedAppPathClassNames = new HashSet<String>();
        Set<String> scannedProviderAndPathClassNames = new HashSet<String>();

        // Scan all JAX-RS webendpoints
        jrJaxRsModuleInfo.getJrJaxRsModuleInfoBuilder().jrRescan(scannedAppPathClassNames, scannedProviderAndPathClassNames);
        
        // After classpath update find not-yet-initiated endpoints
        Set<String> unusedAppPathClassNames = new HashSet<String>(scannedAppPathClassNames);

        List<Object> contexts;
        synchronized (watchedClasses) {
          // Copied under the lock so the loop neither holds it nor sees concurrent additions.
          contexts = new ArrayList<Object>(servletContexts);
        }
        for (Object servletContext : contexts) {

          JrJaxRsServletRegistry servletRegistry = JrJaxRsServletRegistry.getInstance(WEBSPHERE_CONTEXT_KEY);
          Set<JrJaxRsServlet> jrJaxRsServlets = servletRegistry.getRegistrationsByContext(servletContext);
          
          for(JrJaxRsServlet jrJaxRsServlet: jrJaxRsServlets) {
            // Only WebSphere-native registrations are updated; JrLibertyJaxRsServlet registrations
            // under the same key are passed over.
            if (jrJaxRsServlet instanceof JrWASJAXRSServlet) {
              JrWASJAXRSServlet jrWASJAXRSServlet = (JrWASJAXRSServlet)jrJaxRsServlet;
              JrJaxRsWebEndpoint endpoint = jrWASJAXRSServlet.getEndpoint();
              JrEndpointInfo endpointInfo = endpoint.getJrEndpointInfo();
              // Names are added to the endpoint's existing set and never removed here.
              endpointInfo.jrGetProviderAndPathClassNames().addAll(scannedProviderAndPathClassNames);

              // Mark servlet dirty
              jrWASJAXRSServlet.getServlet().jrMarkDirty();
              
              // Check if AppPath do still match
              Class applicationClass = jrJaxRsServlet.getApplicationClass();
              String oldAppPath = endpointInfo.getAppPath();
              String newAppPath = endpointInfo.getAppPathFromClass(applicationClass);
              // objectEquals also covers null paths; e.g. an old "/api" and a class now giving
              // "/v2" update the info, the endpoint address and, for a WasRebelServletConfig, the
              // mapping.
              if (!MiscUtil.objectEquals(oldAppPath, newAppPath)) {
                endpointInfo.setAppPath(newAppPath);
                endpoint.setEndpointInfoAddress(newAppPath);
                if((jrWASJAXRSServlet.getServletConfig() instanceof WasRebelServletConfig)) {
                  ((WasRebelServletConfig)jrWASJAXRSServlet.getServletConfig()).rebelSetMapping(newAppPath);
                }
              }
              unusedAppPathClassNames.remove(applicationClass.getName());
            }
          }          
        }
        
        if (!unusedAppPathClassNames.isEmpty()) {
          // Add and publish endpoints for new JAX-RS apps
          LOG.info("New JAX-RS apps " + unusedAppPathClassNames);
          jrJaxRsModuleInfo.getJrJaxRsModuleInfoBuilder().jrAddEndpoints(unusedAppPathClassNames, scannedProviderAndPathClassNames);
          try {
            // Publishing runs inside the named MonitorUtil section, which is exited in finally
            // even if publishing throws.
            MonitorUtil.enter("was-no-isInitialized-check");
            for(String unusedAppPathClassName : unusedAppPathClassNames) {
              Object info = jrJaxRsModuleInfo.jrGetEndpointInfoByClass(unusedAppPathClassName);
              // When the lookup yields a non-empty list, its first element is published.
              if (info instanceof List) {
                List list = (List)info;
                if (!list.isEmpty()) {
                  info = list.iterator().next();
                }
              }
              if (info != null) {
                jrJaxRsModuleInfo.jrPublishEndpoint(info);
              }
            }
          } finally {
            MonitorUtil.exit("was-no-isInitialized-check");
            // In finally, so the webapp is reloaded even when adding or publishing fails.
            jrJaxRsModuleInfo.reloadWebapp();
          }

        }
      }

    }
  }

  @Override
  public void requestFinally() throws Exception {
  }

  @Override
  public int priority() {
    return 0;
  }

}
