/*
 * Reinjects servlet instances of one web application at the start of the next request after their
 * reloadable class changes. beforeInject registers a servlet and subscribes to reloads of its
 * class. The class listener only marks the class in dirty, and the request listener reinjects and
 * drains it under the same object lock that beforeInject takes. dirty is a synchronized set
 * because the class listener writes to it without taking that lock.
 */
package org.zeroturnaround.jrebel.websphere.servlet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.websphere.ejb.EJBReloader;
import org.zeroturnaround.jrebel.websphere.servlet.wlp.WebAppNameHolder;

public class ServletReinjector {
  private static final Logger log = LoggerFactory.getLogger("WebSphere");

  private final OsgiWebApp webApp;
  /**
   * Maps each registered servlet instance, compared by identity, to the class it was registered
   * with. Several servlets may share one class.
   */
  private final Map servlets = new WeakIdentityHashMap();
  private final Set dirty = Collections.synchronizedSet(WeakUtil.createWeakHashSet());
  /**
   * Only marks the reloaded class. Reinjection is deferred to onRequest.
   */
  private final ClassEventListenerAdapter cel = new ClassEventListenerAdapter(0) {
    public void onClassEvent(int eventType, Class klass) {
      dirty.add(klass);
    }
  };
  /**
   * Registered for this web app in the constructor through its weak form.
   */
  private final RequestListenerAdapter req = new RequestListenerAdapter(-10) {
    public void beforeRequest() throws Exception {
      ServletReinjector.this.onRequest();
    }
  };

  public interface OsgiWebApp extends RebelWebApp {
    void reinject(Object servlet) throws Exception;
  }

  /**
   * Whether the injection running now repeats an earlier one: on WAS, servlets and beans are
   * injected again while the EJB reloader reloads.
   */
  public static boolean isReloading() {
    return EJBReloader.isReloading();
  }

  public ServletReinjector(OsgiWebApp webApp) {
    this.webApp = webApp;
    RequestIntegrationFactory.getInstance().addRequestListener(webApp, req.weak);
  }

  /**
   * Registers a servlet only on its first call, and only if its class is reloadable. Later calls
   * for the same instance, such as repeated injection during a reload, change nothing.
   */
  public synchronized void beforeInject(Object servlet, Class clazz) {
    if (!servlets.containsKey(servlet)) {
      if (ReloaderFactory.getInstance().isReloadableClass(clazz)) {
        ReloaderFactory.getInstance().addClassReloadListener(clazz, cel.weak);
        servlets.put(servlet, clazz);
      }
    }
  }

  private synchronized void onRequest() throws Exception {
    // Gives changed servlet classes a chance to reload before the snapshot of dirty is taken, so
    // the class events they raise can be seen in this request.
    ReloaderUtil.checkAndReload(servlets.values());
    try {
      // The monitor key is built from the web app's identity hash. The same string is rebuilt in
      // finally so enter and exit always pair.
      MonitorUtil.enter("was-webapp-inject-" + System.identityHashCode(webApp));
      WebAppNameHolder.setWebAppName(webApp.getApplicationName());
      // Works on a copy, so classes marked while reinjecting stay in dirty for the next request.
      // Example: if class A is dirty and servlets s1 and s2 both map to A, both are reinjected and
      // then A is removed once.
      Set pending = new HashSet(Arrays.asList(this.dirty.toArray()));
      for (Iterator it = servlets.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry e = (Map.Entry) it.next();
        if (pending.contains(e.getValue())) {
          Object servlet = e.getKey();
          log.info("Servlet reinject for " + MiscUtil.identityToString(servlet));
          webApp.reinject(servlet);
        }
      }
      // Handled classes are removed only after every reinject succeeds; if one throws, the dirty set
      // remains and the next request retries.
      this.dirty.removeAll(pending);
    }
    finally {
      WebAppNameHolder.setWebAppName(null);
      MonitorUtil.exit("was-webapp-inject-" + System.identityHashCode(webApp));
    }
  }

}
