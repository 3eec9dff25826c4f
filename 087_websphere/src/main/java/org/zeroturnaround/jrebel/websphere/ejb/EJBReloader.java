/*
 * Drives EJB reloading for one RebelApplication. WebSphere-side objects register themselves here,
 * and when the change watcher reports changes, those objects are notified in a fixed order. Each
 * request runs doReload, which stores the changed classes as a per-thread snapshot, and
 * doLateReload, which acts only on a snapshot that doReload left on the same thread; service
 * requests run both back to back. Both phases hold one named monitor, whose state isReloading
 * reports, and the requestFinally callbacks clear the snapshot and the watcher. The EJB container
 * and orchestrator are static and set from outside.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;
import org.zeroturnaround.javarebel.service.ServiceRequestIntegrationFactory;
import org.zeroturnaround.javarebel.service.ServiceRequestListenerAdapter;
import org.zeroturnaround.javarebel.service.ServiceRequestPriority;
import org.zeroturnaround.javarebel.util.ConstantFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.websphere.WebspherePlugin;
import org.zeroturnaround.jrebel.websphere.common.RebelApplication;
import org.zeroturnaround.jrebel.websphere.servlet.ServletReloader;
import org.zeroturnaround.jrebel.websphere.util.WasChangeWatcher;

public class EJBReloader {

  private static final String RELOAD_MONITOR = "websphere-servlet-reload-key";

  private static final Logger log = LoggerFactory.getLogger("WebSphere");

  /**
   * rawRequest reloads and returns false. requestFinally clears the watcher's state once the
   * request ends.
   */
  private final RequestListenerAdapter rawRequestListener = new RequestListenerAdapter(100) {

    public boolean rawRequest(Object context, Object request, Object response) {
      doReload();
      return false;
    }

    public void requestFinally() {
      clearChangeWatcher();
    }
  };

  // Runs the late reload phase on the snapshot taken by rawRequestListener
  private final RequestListenerAdapter beforeRequestListener = new RequestListenerAdapter(-100) {
    public void beforeRequest() {
      doLateReload();
    }

    // Clearing the snapshot stops a later request on the same thread from reusing it.
    public void requestFinally() {
      clearClassSnapshot();
    }
  };

  // Runs both the reload and the late reload, one after the other, for service requests
  private final ServiceRequestListenerAdapter serviceRequestListener = new ServiceRequestListenerAdapter(ServiceRequestPriority.EJB) {
    @Override
    public void beforeRequest() {
      // Both phases run on the same thread, so the late phase sees the snapshot that doReload has
      // just stored.
      EJBReloader.this.doReload();
      EJBReloader.this.doLateReload();
    }

    @Override
    public void requestFinally() {
      EJBReloader.this.clearClassSnapshot();
      EJBReloader.this.clearChangeWatcher();
    }
  };

  private final RebelApplication application;
  private final WasChangeWatcher changeWatcher;
  /**
   * Unlike the sets built by WeakUtil.createWeakHashSet, this is a plain synchronized HashSet.
   */
  private final Set<ServletReloader> servletReloaders = Collections.synchronizedSet(new HashSet<ServletReloader>());

  private final Set<WasReloadListener> referenceContexts = Collections.synchronizedSet(WeakUtil.<WasReloadListener>createWeakHashSet());
  private final Set<JrEJSWrapperCommon> ejsWrapperCommons = Collections.synchronizedSet(WeakUtil.<JrEJSWrapperCommon>createWeakHashSet());
  /**
   * Maps a beanId to the wrappers registered under it. The map is a plain HashMap, while each
   * value set is built by WeakUtil.
   */
  private final Map<Object, Collection<JrEJSWrapperCommon>> ejsWrapperCommonsByBeanId = Collections.synchronizedMap(new HashMap<Object, Collection<JrEJSWrapperCommon>>());
  private final Set<Object> webserviceBMDs = Collections.synchronizedSet(WeakUtil.createWeakHashSet());
  private final Set<WasReloadListener> sessionBeanOs = Collections.synchronizedSet(WeakUtil.<WasReloadListener>createWeakHashSet());
  private final Set<WasReloadListener> wasAnnotationHelpers = Collections.synchronizedSet(WeakUtil.<WasReloadListener>createWeakHashSet());
  private final Set<JrAutomaticTimerBean> timerBeans = Collections.synchronizedSet(WeakUtil.<JrAutomaticTimerBean>createWeakHashSet());

  private final Set<WasReloadListener> resourceInjectionServices = Collections.synchronizedSet(WeakUtil.<WasReloadListener>createWeakHashSet());
  private final Set<Object> ejbModules = Collections.synchronizedSet(WeakUtil.createWeakHashSet());
  private final Set<JrBeanMetaData> beanMetaDatas = Collections.synchronizedSet(WeakUtil.<JrBeanMetaData>createWeakHashSet());
  private final Set<JrJAXRSServerMetaData> jaxRSMetaData = Collections.synchronizedSet(WeakUtil.<JrJAXRSServerMetaData>createWeakHashSet());


  /**
   * These are static, so every EJBReloader shares one container and one orchestrator.
   * jrReconfigureEJB and jrReProcessMethodMetadata call through them, so they must be set before a
   * reload reaches those calls.
   */
  private static volatile JrEJBContainer ejbContainer;
  private static volatile JrOrchestrator orchestrator;
  /**
   * Written at the start of each reload that finds changes, and zero until the first one.
   */
  private static volatile long reloadStartTime = 0L;

  /**
   * Holds the result of each module's scan during a reload. doReload clears it at the end, so
   * hasNewBeans can return true only while a reload is running.
   */
  private final Map<Object, Boolean> moduleHasNewEJBs = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

  /**
   * The classes changed in the reload running on the current thread, or null if none.
   */
  private final ThreadLocal<Set<Class<?>>> classSnapshot = new ThreadLocal<Set<Class<?>>>();
  /**
   * When false, the constructor registers no listeners, so this reloader never reloads; destroy
   * likewise skips removing them.
   */
  private final boolean reloadable;

  public EJBReloader(RebelApplication application, WasChangeWatcher changeWatcher) {
    this(application, changeWatcher, true);
  }

  public EJBReloader(RebelApplication application, WasChangeWatcher changeWatcher, boolean reloadable) {
    this.application = application;
    this.changeWatcher = changeWatcher;
    this.reloadable = reloadable;
    if (reloadable) {
      ReloadedClassCollector.getReloadedClasses(this);
      RequestIntegrationFactory.getInstance().addRequestListener(rawRequestListener.weak);
      RequestIntegrationFactory.getInstance().addRequestListener(beforeRequestListener.weak);
      ServiceRequestIntegrationFactory.getInstance().addRequestListener(serviceRequestListener.weak);
    }
  }

  /**
   * Before each request/service request is handled doReload() is used to check for updates and
   * reload user's classes.
   */
  private void doReload() {

    // Cleared first, so doLateReload on this thread does nothing unless this call finds changes.
    classSnapshot.set(null);

    if (!changeWatcher.checkForChanges()) {
      return;
    }

    try {
      // Held across the servlet and EJB reloads and released in finally, even when reloadServlets
      // throws.
      MonitorUtil.enter(RELOAD_MONITOR);
      reloadStartTime = System.currentTimeMillis();
      Set<Class<?>> changedClasses = getAllChangedClasses();
      classSnapshot.set(changedClasses);
      for (ServletReloader reloader : copyOf(servletReloaders)) {
        // Servlets get the watcher's dirty classes, while the EJB phase uses the collector's
        // snapshot.
        reloader.reloadServlets(changeWatcher.getDirtyClasses());
      }

      doTimedReload(changedClasses);
    } finally {
      MonitorUtil.exit(RELOAD_MONITOR);
    }
  }

  private void clearChangeWatcher() {
    changeWatcher.clear();
  }

  private void doLateReload() {

    // A null snapshot means no reload ran on this thread for the current request.
    if (classSnapshot.get() == null) {
      return;
    }

    StopWatch sw = log.createStopWatch("EJBReloader#lateReload");

    try {
      MonitorUtil.enter(RELOAD_MONITOR);
      Set<Class<?>> reloadedSnapshot = classSnapshot.get();
      // The helper holds the snapshot only for this phase; finally resets it to null.
      ResourceInjectionServiceHelper.setChangedClasses(reloadedSnapshot);


      for (WasReloadListener next : copyOf(wasAnnotationHelpers)) {
        next.onEjbReload(reloadedSnapshot);
      }

      // Timers cancelled in doReload are recreated here, after the annotation helpers have run.
      for (JrAutomaticTimerBean next : copyOf(timerBeans)) {
        next.jrCreateTimers(reloadedSnapshot);
      }

      for (ServletReloader reloader : copyOf(servletReloaders)) {
        reloader.reloadWebServices(changeWatcher.getDirtyClasses());
      }

    } catch (Exception e) {
      // The error is logged and not rethrown, so the request goes on.
      log.error("failed to reload EJBs", e);
    } finally {
      ResourceInjectionServiceHelper.setChangedClasses(null);
      MonitorUtil.exit(RELOAD_MONITOR);
      sw.stop();
    }
  }

  private void clearClassSnapshot() {
    classSnapshot.set(null);
  }

  public void destroy() {
    log.info("EJB reloader destroyed for {}", application.getName());
    if (reloadable) {
      RequestIntegrationFactory.getInstance().removeRequestListener(rawRequestListener.weak);
      RequestIntegrationFactory.getInstance().removeRequestListener(beforeRequestListener.weak);
      ServiceRequestIntegrationFactory.getInstance().removeRequestListener(serviceRequestListener.weak);
    }
  }

  /**
   * Reports the shared monitor's state through MonitorUtil, which doReload and doLateReload enter.
   */
  public static boolean isReloading() {
    return MonitorUtil.isActive(RELOAD_MONITOR);
  }

  /**
   * Return the time when the latest reload was started. Returns zero if no reload has started yet.
   * @return the time when the latest reload started, or zero.
   */
  public static long getReloadStartTime() {
    return reloadStartTime;
  }

  /**
   * Wraps the EJB reload in a stopwatch. It logs any exception instead of throwing it and resets
   * the helper's changed classes in every case.
   */
  private void doTimedReload(Set<Class<?>> reloadedSnapshot) {
    StopWatch sw = log.createStopWatch("EJBReloader#doReload");
    try {
      ResourceInjectionServiceHelper.setChangedClasses(reloadedSnapshot);
      doReload(reloadedSnapshot);
    } catch (Exception e) {
      log.error("failed to reload EJBs", e);
    } finally {
      ResourceInjectionServiceHelper.setChangedClasses(null);
      sw.stop();
    }
  }

  /**
   * Takes the key set of the collector's reloaded-class map and drops classes whose names contain
   * the marker. The result is returned as an unmodifiable view.
   */
  private Set<Class<?>> getAllChangedClasses() {

    Set<Class<?>> reloadedSnapshot = ReloadedClassCollector.getReloadedClasses(this).keySet();
    for (Iterator<Class<?>> it = reloadedSnapshot.iterator(); it.hasNext();) {
      Class<?> klass = it.next();
      if (klass.getName().indexOf("$Proxy$_$$_Weld") != -1) {
        it.remove();
      }
    }

    log.trace("EJBReloader snapshot {}", reloadedSnapshot);

    return Collections.unmodifiableSet(reloadedSnapshot);
  }

  /**
   * Existing beans are updated first: the orchestrator, timer cancellation, the new-EJB scan,
   * injection services, reference contexts, wrapper redefinition, web service metadata and JAX-RS
   * rebuild. Then the beans are rebuilt: session beans, wrapper reconfiguration and bean metadata.
   * Bean metadata runs in three separate passes, so every flagged bean is reconfigured before any
   * jrAfterReconfigure call, and the flags are reset last.
   */
  private void doReload(Set<Class<?>> reloadedSnapshot) throws Exception {
    log.info("Starting to reload EJBs in {}", application.getName());

    // let the orchestrator react to the reload first
    if (orchestrator instanceof WasReloadListener) {
      ((WasReloadListener) orchestrator).onEjbReload(reloadedSnapshot);
    }

    // stopping / discarding existing beans
    for (JrAutomaticTimerBean next : copyOf(timerBeans)) {
      next.jrCancelTimers(reloadedSnapshot);
    }

    // The scan runs before the listeners, so hasNewBeans can report its results while they handle
    // this reload.
    for (Object ejbModule : copyOf(ejbModules)) {
      scanNewEJBs(ejbModule);
    }

    for (WasReloadListener next : copyOf(resourceInjectionServices)) {
      next.onEjbReload(reloadedSnapshot);
    }

    for (WasReloadListener next : copyOf(referenceContexts)) {
      next.onEjbReload(reloadedSnapshot);
    }

    for (JrEJSWrapperCommon next : copyOf(ejsWrapperCommons)) {
      next.redefineWrappers(reloadedSnapshot);
    }

    for (Object nextBmd : copyOf(webserviceBMDs)) {
      reprocessWebserviceMetadata(reloadedSnapshot, nextBmd);
    }

    for (JrJAXRSServerMetaData next : copyOf(jaxRSMetaData)) {
      next.jrRebuild();
    }

    // starting / building new beans
    for (WasReloadListener next : copyOf(sessionBeanOs)) {
      next.onEjbReload(reloadedSnapshot);
    }

    for (JrEJSWrapperCommon next : copyOf(ejsWrapperCommons)) {
      next.reconfigureEjbs(reloadedSnapshot);
    }

    for (JrBeanMetaData next : copyOf(beanMetaDatas)) {
      if (next.jrNeedsReconfigure()) {
        jrReconfigureEJB(next);
      }
    }

    for (JrBeanMetaData next : copyOf(beanMetaDatas)) {
      next.jrAfterReconfigure();
    }

    for (JrBeanMetaData next : copyOf(beanMetaDatas)) {
      next.jrSetNeedsReconfigure(false);
    }

    moduleHasNewEJBs.clear();
  }

  /**
   * Loops run over a copy, so objects registering during a reload do not change the collection
   * being iterated.
   */
  private static <T> List<T> copyOf(Collection<T> collection) {
    return new ArrayList<T>(collection);
  }

  private void reprocessWebserviceMetadata(Set<Class<?>> reloadedSnapshot, Object bmd) {
    // Nothing is done when the snapshot is empty.
    if (!reloadedSnapshot.isEmpty()) {
      log.info("Updating WS EJB metadata for " + bmd);
      // reprocessing ejb metadata
      jrReconfigureEJB(bmd);
      // reprocessing method metadata
      jrReProcessMethodMetadata(bmd);
    }
  }

  private void scanNewEJBs(Object ejbModule) {
    // Runs only when the feature flag is on. An exception is logged for its module alone, so the
    // remaining modules are still scanned.
    if (WebspherePlugin.Feature_AddEjb) {
      try {
        boolean hasNew = ejbContainer.jrScanForNewEJBsOnInstance(ejbModule);
        moduleHasNewEJBs.put(ejbModule, hasNew);
      } catch (Exception e) {
        log.error("failed to scan new EJBs in " + ejbModule, e);
      }
    }
  }

  public boolean hasNewBeans(Object ejbMmd) {
    Boolean hasNew = moduleHasNewEJBs.get(ejbMmd);
    // A module that was never scanned, or whose results were already cleared, gives null and
    // therefore false.
    return hasNew != null && hasNew.booleanValue();
  }

  public void registerReferenceContext(WasReloadListener refCtx) {
    referenceContexts.add(refCtx);
  }

  private void registerEJSWrapperCommon(JrEJSWrapperCommon wrapper) {
    ejsWrapperCommons.add(wrapper);
  }

  /**
   * @param beanId {@code EJSWrapperBase.beanId}.
   * @param wrapper the JrEJSWrapperCommon
   */
  public void registerEJSWrapperCommon(Object beanId, JrEJSWrapperCommon wrapper) {
    registerEJSWrapperCommon(wrapper);

    Collection<JrEJSWrapperCommon> wrappers;
    // The get-then-put runs under the map's lock, so two threads with the same beanId end up
    // sharing one set. The add afterwards relies on that set's own lock.
    synchronized (ejsWrapperCommonsByBeanId) {
      wrappers = ejsWrapperCommonsByBeanId.get(beanId);
      if (wrappers == null) {
        wrappers = Collections.synchronizedSet(WeakUtil.<JrEJSWrapperCommon>createWeakHashSet());
        ejsWrapperCommonsByBeanId.put(beanId, wrappers);
      }
    }
    wrappers.add(wrapper);
  }

  /**
   * Force update of wrapper instances registered with {@code beanId}.
   * @param beanId {@code EJSWrapperBase.beanId}.
   */
  public void updateWrappers(Object beanId) {
    Collection<JrEJSWrapperCommon> wrappers = ejsWrapperCommonsByBeanId.get(beanId);
    // A beanId with no registered wrappers is ignored.
    if (wrappers == null) {
      return;
    }
    for (JrEJSWrapperCommon wrapper : copyOf(wrappers)) {
      wrapper.jrUpdate();
    }
  }

  public void registerWebserviceBMD(Object bmd) {
    webserviceBMDs.add(bmd);
  }

  public void registerSessionBeanO(WasReloadListener beanO) {
    sessionBeanOs.add(beanO);
  }

  public void registerWASAnnotationHelper(WasReloadListener helper) {
    wasAnnotationHelpers.add(helper);
  }

  public void registerWebApp(ServletReloader servletReloader) {
    servletReloaders.add(servletReloader);
  }

  public void registerAutomaticTimerBean(JrAutomaticTimerBean timerBean) {
    timerBeans.add(timerBean);
  }

  public void registerResourceInjectionService(WasReloadListener resourceInjectionService) {
    resourceInjectionServices.add(resourceInjectionService);
  }

  public void registerEjbModule(Object ejbModule) {
    // Usage is reported on each registration, and only for reloadable reloaders.
    if (reloadable) {
      new VersionStats("ejb", new ConstantFrameworkVersion("true")).report();
    }
    ejbModules.add(ejbModule);
  }

  public void registerBeanMetaData(JrBeanMetaData bmd) {
    beanMetaDatas.add(bmd);
  }

  public void registerJrJAXRSServerMetaData(JrJAXRSServerMetaData metaData) {
    jaxRSMetaData.add(metaData);
  }

  public static void jrReProcessMethodMetadata(Object bmd) {
    orchestrator.jrReProcessMethodMetadata(bmd);
  }

  public static void setEJBContainer(JrEJBContainer ejbc) {
    ejbContainer = ejbc;
  }

  public static void setOrchestrator(JrOrchestrator newValue) {
    orchestrator = newValue;
  }

  private static void jrReconfigureEJB(Object beanMetaData) {
    ejbContainer.jrReconfigureEJB(beanMetaData);
  }
}
