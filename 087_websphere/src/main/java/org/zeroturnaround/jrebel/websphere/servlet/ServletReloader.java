/*
 * Reruns the configuration scan of one web application after classes change, then merges servlets
 * and filters or reloads JAX-RS and JAX-WS setup. Both run under the context class loader captured
 * when the reloader was built. While either entry point runs, the changed classes are visible to
 * code on the same thread through getChangedClasses; the set is cleared afterwards. Both do
 * nothing when rebel.was.disable_rescan is set or the context is not a RebelWebApp. JAX-RS
 * reloading can also be turned off on its own.
 */
package org.zeroturnaround.jrebel.websphere.servlet;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.websphere.servlet.wlp.WebAppNameHolder;

public class ServletReloader {
  private static final Logger log = LoggerFactory.getLogger("WebSphere");

  private static final String SCAN_DISABLE_PROPERTY = "rebel.was.disable_rescan";
  private static final String SCAN_DISABLE_JAXRS_PROPERTY = "rebel.was.jaxrs.disable_rescan";
  /**
   * Both flags are read once, at class initialisation, so later configuration changes are not
   * seen.
   */
  private static final boolean IS_JAXRS_SCAN_DISABLED = ConfigurationFactory.getInstance().getBoolean(SCAN_DISABLE_JAXRS_PROPERTY);
  private static final boolean IS_SCAN_DISABLED = ConfigurationFactory.getInstance().getBoolean(SCAN_DISABLE_PROPERTY);

  /**
   * Per thread, and null outside a reload call, so getChangedClasses only returns a set to code
   * running inside one.
   */
  private static final ThreadLocal changedClasses = new ThreadLocal();
  private final ClassLoader contextClassLoader;
  private final boolean supportsServletRescan;
  private final RebelServletContext webApp;

  public ServletReloader(RebelServletContext webApp) {
    this.webApp = webApp;
    // Reloads later run under this loader, whatever thread calls them; the caller's loader is
    // restored afterwards.
    this.contextClassLoader = MiscUtil.getContextClassLoader();
    this.supportsServletRescan = webApp instanceof RebelWebApp;
  }

  public RebelServletContext getServletContext() {
    return webApp;
  }

  public ClassLoader getContextClassLoader() {
    return contextClassLoader;
  }

  public void reloadServlets(Set changedClasses) {
    if (IS_SCAN_DISABLED || !supportsServletRescan) return;

    RebelWebApp webApp = (RebelWebApp) this.webApp;
    ClassLoader oldContext = MiscUtil.getContextClassLoader();
    StopWatch sw = log.createStopWatch("ServletReloader#reloadServlets");
    // Wrapped read-only so scan code cannot alter the caller's set.
    setChangedClasses(Collections.unmodifiableSet(changedClasses));
    try {
      MiscUtil.setContextClassLoader(contextClassLoader);
      Object config = webApp.rescanConfiguration();
      // A null scan result means nothing is merged. Servlets are merged before filters.
      if (config != null) {
        webApp.mergeServlets(config);
        webApp.mergeFilters(config);
      }
    }
    catch (Exception e) {
      // The error is logged and not rethrown, so the caller never sees a scan failure.
      log.errorEcho("failed to reload servlets", e);
    }
    finally {
      // Clearing in finally keeps a failed scan from leaving the changed set or the swapped loader
      // on this thread.
      setChangedClasses(null);
      if (sw != null)
        sw.stop();
      MiscUtil.setContextClassLoader(oldContext);
    }
  }

  public static Set getChangedClasses() {
    return (Set) changedClasses.get();
  }

  private static void setChangedClasses(Set classes) {
    changedClasses.set(classes);
  }

  public void reloadWebServices(Set changedClasses) {
    if (IS_SCAN_DISABLED || !supportsServletRescan) return;

    RebelWebApp webApp = (RebelWebApp) this.webApp;
    ClassLoader oldContext = MiscUtil.getContextClassLoader();
    StopWatch sw = log.createStopWatch("ServletReloader#reloadWebServices");
    setChangedClasses(Collections.unmodifiableSet(changedClasses));
    // Unlike reloadServlets, this also publishes the application name for the duration of the
    // call.
    WebAppNameHolder.setWebAppName(webApp.getApplicationName());
    try {
      MiscUtil.setContextClassLoader(contextClassLoader);
      // JAX-RS runs first. Since both share one try, an exception from it skips the JAX-WS reload.
      reloadJaxrsConfiguration(webApp);
      webApp.reloadJaxWsConfiguration();
    }
    catch (Exception e) {
      log.errorEcho("failed to reload webservices", e);
    }
    finally {
      WebAppNameHolder.setWebAppName(null);
      setChangedClasses(null);
      if (sw != null)
        sw.stop();
      MiscUtil.setContextClassLoader(oldContext);
    }
  }

  private void reloadJaxrsConfiguration(RebelWebApp webApp) {
    // Checked here, so disabling only JAX-RS still lets the JAX-WS reload run.
    if (IS_JAXRS_SCAN_DISABLED) return;
    StopWatch sw = log.createStopWatch("ServletReloader#reloadJaxrs");
      try {
        webApp.reloadJaxrsConfiguration();
      }
      finally {
        sw.stop();
      }
  }

}
