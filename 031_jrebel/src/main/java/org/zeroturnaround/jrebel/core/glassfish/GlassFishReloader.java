package org.zeroturnaround.jrebel.core.glassfish;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplication;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrDeploymentContext;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrEjbBundleDescriptor;
import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrEjbApplication;
import org.zeroturnaround.jrebel.core.glassfish.web.container.JrWebModule;
import org.zeroturnaround.jrebel.core.glassfish.ws.JrWebServicesApplication;

/**
 * Reloads one deployed GlassFish application after its classes change: the descriptors are read
 * again, then the deployment contexts, EJB applications, web modules and web services
 * applications registered for it are brought up to date. One is created for each application
 * descriptor (ApplicationCBP) and lives as long as it.
 *
 * A class event of the application only marks it: the patched containers and web modules mark
 * themselves on the same event (a web module stops the event at its own priority), and the
 * application is reloaded at the start of the next request, when all of them have seen it. While
 * a reload runs, {@link #isReloading()} is true, so the patched deployment code adds what is new
 * instead of deploying it anew. A request that starts while its thread deploys (between
 * startDeploy and endDeploy, or inside loadDeployer or a not reloadable section) leaves the
 * application marked for the next one.
 */
public class GlassFishReloader implements ClassEventListener, RequestListener {

  private static final Logger log = LoggerFactory.getLogger("GlassFish-Reloader");

  private static final Map<JrApplication, GlassFishReloader> reloaders =
      Collections.synchronizedMap(new WeakHashMap<JrApplication, GlassFishReloader>());

  private static final AtomicInteger reloading = new AtomicInteger();

  private static final AtomicInteger deploying = new AtomicInteger();

  private static volatile boolean weldReloading = false;

  /**
   * How deep the current thread is in deployment, loadDeployer and not reloadable sections (0),
   * and in deployment alone (1).
   */
  private static final ThreadLocal<int[]> busy = new ThreadLocal<int[]>() {
    protected int[] initialValue() {
      return new int[2];
    }
  };

  private final WeakReference<JrApplication> app;

  private final Set<JrEjbApplication> ejbApps = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());

  private final Set<JrWebModule> webModules = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());

  private final Set<JrWebServicesApplication> wsApps = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());

  private final Set<JrDeploymentContext> contexts = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());

  /** The EJB set handed to Weld for each EJB bundle. */
  private final Map<JrEjbBundleDescriptor, Set> weldEjbs = Collections.synchronizedMap(new IdentityHashMap<JrEjbBundleDescriptor, Set>());

  private volatile boolean dirty = false;

  private volatile boolean destroyed = false;

  private boolean inReload = false;

  private GlassFishReloader(JrApplication app) {
    this.app = new WeakReference<JrApplication>(app);
  }

  public static GlassFishReloader create(JrApplication app) {
    GlassFishReloader reloader = new GlassFishReloader(app);
    reloaders.put(app, reloader);
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(reloader));
    RequestIntegrationFactory.getInstance().addRequestListener(WeakUtil.weakRL(reloader));
    return reloader;
  }

  private static GlassFishReloader get(JrApplication app) {
    if (app == null)
      return null;
    GlassFishReloader reloader = reloaders.get(app);
    if (reloader == null)
      log.info("No reloader for application {}", app.getName());
    return reloader;
  }

  public static void destroy(JrApplication app) {
    GlassFishReloader reloader = app == null ? null : reloaders.remove(app);
    if (reloader != null) {
      log.info("Application {} undeployed", app.getName());
      reloader.destroyed = true;
    }
  }

  public static void registerEjb(JrApplication app, Object ejbApp) {
    GlassFishReloader reloader = get(app);
    if (reloader != null)
      reloader.ejbApps.add((JrEjbApplication) ejbApp);
  }

  public static void registerWeb(JrApplication app, Object webModule) {
    GlassFishReloader reloader = get(app);
    if (reloader != null)
      reloader.webModules.add((JrWebModule) webModule);
  }

  public static void registerWsApp(JrApplication app, Object wsApp) {
    GlassFishReloader reloader = get(app);
    if (reloader != null)
      reloader.wsApps.add((JrWebServicesApplication) wsApp);
  }

  public static void registerDeploymentContext(JrApplication app, JrDeploymentContext context) {
    GlassFishReloader reloader = get(app);
    if (reloader != null)
      reloader.contexts.add(context);
  }

  /** Keeps the EJBs Weld was deployed with, so EJBs added later make the reload a Weld reload. */
  public static void registerWeldEjb(JrApplication app, JrEjbBundleDescriptor ejbBundle, Set ejbs) {
    GlassFishReloader reloader = get(app);
    if (reloader != null)
      reloader.weldEjbs.put(ejbBundle, new HashSet(ejbs));
  }

  public static void ejbClassChanged(JrApplication app, Class ejbClass) {
    GlassFishReloader reloader = get(app);
    if (reloader != null) {
      log.info("EJB class {} changed", ejbClass == null ? null : ejbClass.getName());
      reloader.dirty = true;
    }
  }

  public static void startDeploy(JrApplication app) {
    busy.get()[0]++;
    busy.get()[1]++;
    deploying.incrementAndGet();
  }

  public static void endDeploy(boolean failed) {
    busy.get()[0]--;
    busy.get()[1]--;
    deploying.decrementAndGet();
    if (failed)
      log.info("Deployment failed");
  }

  public static void enterLoadDeployer() {
    busy.get()[0]++;
  }

  public static void exitLoadDeployer() {
    busy.get()[0]--;
  }

  public static void enterNotReloadable() {
    busy.get()[0]++;
  }

  public static void exitNotReloadable() {
    busy.get()[0]--;
  }

  public static boolean isReloading() {
    return reloading.get() > 0;
  }

  public static boolean isWeldReloading() {
    return isReloading() && weldReloading;
  }

  /** True while a thread other than the current one deploys an application. */
  public static boolean isDeployingElsewhere() {
    return deploying.get() - busy.get()[1] > 0;
  }

  /** Above the web modules' and EJB containers' priority, which stop the event there. */
  public int priority() {
    return PRIORITY_DEFAULT + 10;
  }

  public void onClassEvent(int eventType, Class klass) {
    JrApplication application = app.get();
    if (application != null && !destroyed && belongsTo(klass, application.getClassLoader()))
      dirty = true;
  }

  public boolean rawRequest(Object context, Object request, Object response) {
    return false;
  }

  public void beforeRequest() {
    JrApplication application = app.get();
    if (application != null && !destroyed && dirty && busy.get()[0] <= 0)
      reload(application);
  }

  public void requestFinally() {
  }

  private static boolean belongsTo(Class klass, ClassLoader appLoader) {
    if (appLoader == null)
      return false;
    for (ClassLoader cl = klass.getClassLoader(); cl != null; cl = cl.getParent()) {
      if (cl == appLoader)
        return true;
    }
    return false;
  }

  private void reload(JrApplication application) {
    synchronized (this) {
      if (inReload)
        return;
      inReload = true;
    }
    reloading.incrementAndGet();
    try {
      // An event during the reload marks the application again and gets one more pass.
      for (int pass = 0; dirty && pass < 3; pass++) {
        dirty = false;
        log.infoEcho("Reloading application {}", application.getName());
        for (JrDeploymentContext context : copy(contexts))
          context.jrDirty();
        application.jrRefresh();
        weldReloading = hasNewWeldEjbs();
        for (JrEjbApplication ejbApp : copy(ejbApps)) {
          ejbApp.jrReinitialize();
          ejbApp.jrReinitializeContainers();
        }
        for (JrWebModule webModule : copy(webModules)) {
          webModule.jrReinitialize();
          webModule.jrReinject();
        }
        for (JrWebServicesApplication wsApp : copy(wsApps))
          wsApp.jrReinitialize();
      }
    }
    catch (Throwable t) {
      log.errorEcho(t);
    }
    finally {
      weldReloading = false;
      reloading.decrementAndGet();
      synchronized (this) {
        inReload = false;
      }
    }
  }

  private boolean hasNewWeldEjbs() {
    synchronized (weldEjbs) {
      for (Iterator<Map.Entry<JrEjbBundleDescriptor, Set>> it = weldEjbs.entrySet().iterator(); it.hasNext();) {
        Map.Entry<JrEjbBundleDescriptor, Set> e = it.next();
        if (!e.getValue().containsAll(e.getKey().getEjbs()))
          return true;
      }
    }
    return false;
  }

  private static <T> List<T> copy(Set<T> set) {
    synchronized (set) {
      return new ArrayList<T>(set);
    }
  }
}
