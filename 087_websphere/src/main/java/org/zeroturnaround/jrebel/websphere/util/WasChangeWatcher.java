/*
 * Keeps one DirWatcher per watched directory of an application and turns what they report into
 * dirty class names and pending EJB changes. refreshWatchedDirectories must run first, because
 * checkForChanges polls only watchers that already exist. Each poll turns changed .class paths
 * into dotted class names. All changed paths go to an EJBClassesTracker, from which getEjbChanges
 * drains them. The synchronized methods share the watchers map and the tracker.
 */
package org.zeroturnaround.jrebel.websphere.util;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.jrebel.websphere.common.RebelApplication;

/**
 * Watches the module roots of an application for changed class files,
 * tracking dirty class names and pending EJB changes per root.
 */
public class WasChangeWatcher {

  private static final Logger log = LoggerFactory.getLogger("WebSphere");

  /**
   * Read once when the class loads; when set, trace messages are logged at info level instead.
   */
  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  /**
   * A TreeMap orders roots by File, so polling walks directories in a stable sorted order.
   */
  private final Map<File, DirWatcher> watchers = new TreeMap<File, DirWatcher>();
  private final RebelApplication application;

  private final Set<String> dirtyClasses = new HashSet<String>();

  private EJBClassesTracker pendingEjbChanges = new EJBClassesTracker();

  public WasChangeWatcher(RebelApplication application) {
    this.application = application;
  }

  public synchronized Set<File> getEjbChanges(String[] nativeRoots) {
    return pendingEjbChanges.getChangedFiles(Arrays.asList(nativeRoots));
  }

  public synchronized Set<File> getEjbChanges(Collection<URL> roots) {
    return pendingEjbChanges.getChangedFiles2(roots);
  }

  /**
   * Returns the live set itself, not a copy, and is not synchronized.
   */
  public Set<String> getDirtyClasses() {
    return dirtyClasses;
  }

  public void clear() {
    dirtyClasses.clear();
  }

  private void onChangesFound(File root, Set<String> changedPaths) {
    if (log.isTraceEnabled() || TEST_MODE) {
      // Change lists are printed in full only up to 20 entries, to keep log lines short.
      String changedString = changedPaths.size() <= 20 ? changedPaths.toString() : "(more than 20 files)";
      
      String logString = "Found changes in " + root + ": " + changedString;
      if (TEST_MODE) log.info(logString); else log.trace(logString);
    }

    for (String path : changedPaths) {
      if (path.endsWith(".class")) {
        // Example: "com/foo/Bar.class" becomes "com/foo/Bar" and then "com.foo.Bar".
        path = path.substring(0, path.length() - ".class".length());
        path = path.replace('/', '.');
        dirtyClasses.add(path);
      }
    }
    // Non-class paths are forwarded too, so EJB consumers see every change under the root.
    pendingEjbChanges.pushChanges(root, changedPaths);
  }

  private boolean runScanner() {
    boolean foundChanges = false;

    if (TEST_MODE) log.info("runScanner for " + application.getName() + " " + watchers.size());
    
    for (Map.Entry<File, DirWatcher> entry : watchers.entrySet()) {
      Set<String> changedPaths = entry.getValue().getAddedOrChangedPaths();

      // Roots with nothing new are skipped, so an empty set is never pushed.
      if (!changedPaths.isEmpty()) {
        foundChanges = true;
        onChangesFound(entry.getKey(), changedPaths);
      }
    }
    
    if (TEST_MODE) log.info("WasChangeWatcher for " + application.getName() + " result " + foundChanges);

    return foundChanges;
  }

  /**
   * Any exception during polling is logged and reported as "no changes" rather than thrown.
   */
  public synchronized boolean checkForChanges() {
    StopWatch sw = log.createStopWatch("WasChangeWatcher#checkForChanges");

    try {
      return runScanner();
    }
    catch (Exception e) {
      log.errorEcho(e);
      return false;
    }
    finally {
      sw.stop();
    }
  }

  public synchronized void refreshWatchedDirectories() {
    StopWatch sw = log.createStopWatch("WasChangeWatcher#refresh");
    
    try {
      Collection<URL> roots = application.getModuleRoots();
      log.info("Module roots of " + application.getName() + ": " + roots);
      for (URL url : roots) {
        // When a module root has classpath sources, those directories are watched instead of the
        // root itself. Otherwise the root is watched only if it is a directory whose path has no
        // ".overlay".
        RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
        if (sources != null) {
          for (RebelSource source : sources) {
            startMonitoring(source.getDir());
          }
        } else {
          File rootAsFile = ResourceUtils.getFile(url);
          if (rootAsFile.isDirectory() && rootAsFile.getPath().indexOf(".overlay") == -1) {
            startMonitoring(rootAsFile);
          }
        }
      }
    } catch (Exception e) {
      log.warnEcho("Failed to start monitoring sources of " + application.getName(), e);
      // One failure stops the rest of the roots, but watchers already added are kept.
      return;
    } finally {
      sw.stop();
    }
  }

  private void startMonitoring(File root) {
    // The absolute form keeps map keys consistent, so the same directory is never watched twice.
    // It also matches the absolute roots the EJB tracker compares against.
    root = root.getAbsoluteFile();

    if (!watchers.containsKey(root)) {
      log.info("Started watching " + root);
      watchers.put(root, DirWatcher.make(root, ClassFilePathFilter.INSTANCE));
    }
  }

}
