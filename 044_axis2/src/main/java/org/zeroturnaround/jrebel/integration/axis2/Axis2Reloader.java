/*
 * Reloads Axis2 services after a change. Patched classes call in to record deployment engines
 * through registerDE, service classes through registerServiceClass, and directories to watch
 * through registerToWatch. checkAndReload checks whether any classes were reloaded or any watched
 * directory changed. If so, it asks each recorded engine to clean up its configuration,
 * reinitialize its deployers and load its services again. All state is static and shared by every
 * engine.
 */
package org.zeroturnaround.jrebel.integration.axis2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.jrebel.integration.axis2.contracts.JrAxisConfiguration;
import org.zeroturnaround.jrebel.integration.axis2.contracts.JrDeploymentEngine;

public class Axis2Reloader {

  private static final Logger log = LoggerFactory.getLogger(Axis2Plugin.TAG);

  /**
   * Used both to rate-limit checkAndReload and as the argument to ReloadedClassCollector, so
   * registerDE and checkAndReload query reloaded classes through the same object.
   */
  private static final ReRunThrottler throttler = new ReRunThrottler();

  /**
   * Keyed weakly by Class, so a registered service class does not keep its class loader reachable;
   * only classes the reloader reports as reloadable are added.
   */
  private static final Map<Class<?>, Boolean> serviceClasses = new WeakHashMap<Class<?>, Boolean>();

  private static PathFilter pathFilter = new Filter();

  private static final Map<String,DirWatcher> watchers = new HashMap<String, DirWatcher>();

  /**
   * Weak and synchronized: garbage-collected engines drop out without unregistering, and
   * registerDE, which is not class-synchronized, can add while a reload is running.
   */
  private static Set<JrDeploymentEngine> deSet = Collections.synchronizedSet(WeakUtil.<JrDeploymentEngine>createWeakHashSet());

  public synchronized static void registerToWatch(String path) {
    if (path == null) {
      return;
    }
    File file = new File(path);
    // Null and non-directory paths are skipped; a path already watched keeps its first watcher,
    // keyed by the exact path string.
    if (!file.isDirectory()) {
      log.info("Invalid path to watch: " + path);
      return;
    }
    if (!watchers.containsKey(path)) {
      log.info("Path '{}' is being watched.", path);
      watchers.put(path, DirWatcher.make(file, pathFilter));
    }
  }

  private static boolean isWatchersDirty() {
    boolean changed = false;
    Iterator<DirWatcher> it = watchers.values().iterator();
    while (it.hasNext()){
      DirWatcher dir = it.next();
      // Uses |= rather than || so every watcher is asked for changes even after an earlier one has
      // reported a change.
      changed |= dir.hasChanged();
    }
    return changed;
  }

  public static synchronized void registerServiceClass(Class<?> klass) {
    if (ReloaderFactory.getInstance().isReloadableClass(klass)) {
      log.info("Registered service class {}", klass);
      serviceClasses.put(klass, Boolean.TRUE);
    }
  }

  public static void registerDE(JrDeploymentEngine de) {
    log.info("registering new DeploymentEngine de {}", MiscUtil.identityToString(de));
    deSet.add(de);
    // query once so later checks only react to classes reloaded after registration
    ReloadedClassCollector.getReloadedClasses(throttler);
  }

  public synchronized static void checkAndReload() {
    if (throttler.shouldThrottle()) {
      return;
    }
    // The non-short-circuit & runs both sides, so each unthrottled call polls the collector and
    // all watchers; a reload proceeds if either one reports a change.
    if (ReloadedClassCollector.getReloadedClasses(throttler).size() == 0 &
        !isWatchersDirty()) {
      return;
    }

    log.info("reloading");

    StopWatch sw = log.createStopWatch("Axis-Scan");
    try {
      // Iterates over a copy so a concurrent registerDE cannot disturb the loop. Each engine's
      // work holds the lock of its configuration object, and a failing engine is logged without
      // stopping the rest.
      for (JrDeploymentEngine deploymentEngine : new ArrayList<JrDeploymentEngine>(deSet)) {
        try {
          Object axisConfig = deploymentEngine.jrGetAxisConfig();
          synchronized (axisConfig) {
            if (axisConfig instanceof JrAxisConfiguration) {
              JrAxisConfiguration conf = (JrAxisConfiguration) axisConfig;
              // Cleanup runs only when the configuration implements the patched contract; after
              // it, jrReInit re-queues the remembered units and rebuilds the deployers, and then
              // loadServices deploys again.
              conf.jrCleanup();
            }
            deploymentEngine.jrReInit();
            deploymentEngine.loadServices();
          }
        } catch (Exception e) {
          log.error("Error while reloading Axis2", e);
        }
      }
    } finally {
      sw.stop();
    }

  }

  /**
   * Only paths ending in .xml are accepted, so the watchers ignore changes to other files.
   */
  private static class Filter implements PathFilter {

    public boolean accept(String s) {
      return s.endsWith(".xml");
    }

  }
}
