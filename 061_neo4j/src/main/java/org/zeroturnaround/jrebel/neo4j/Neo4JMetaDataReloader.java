/*
 * Tracks whether a metadata object needs rebuilding and rebuilds it when asked. A class reload
 * listener sets a volatile dirty flag when a reloaded class changes more than method bodies. When
 * rebel sources exist, the flag is set only if a watched class file under the configured packages
 * has also changed. Callers then invoke checkDirty, which clears the flag and runs jrRefresh with
 * the stored type system and packages. The refresh runs under the context class loader captured at
 * construction.
 */
package org.zeroturnaround.jrebel.neo4j;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class Neo4JMetaDataReloader {

  private static final Logger jrLogger = LoggerFactory.getLogger("Neo4j");

  private final JrMetaData metadata;
  private final Object typeSystem;
  private final String[] packages;
  /**
   * Null when no rebel sources exist; then any qualifying class event marks dirty without a path
   * check.
   */
  private final Watcher anythingChanged;
  /**
   * Captured at construction so refreshes run under this loader whichever thread calls checkDirty.
   */
  private final ClassLoader contextClassLoader = MiscUtil.getContextClassLoader();

  private volatile boolean dirty = false;

  private final ClassEventListenerAdapter cel = new ClassEventListenerAdapter(200) {
    public void onClassEvent(int eventType, Class<?> klass, Collection<ClassEventListener.ChangeType> changeTypes) {
      // Already dirty means nothing more to do; a body-only change alone does not mark dirty.
      if (!dirty) {
        if (changeTypes.contains(ClassEventListener.ChangeType.ONLY_BODY)) return;
      } else return;
      if (anythingChanged != null && !anythingChanged.hasChanged()) return;

      jrLogger.info("Marked dirty for {}" + (anythingChanged != null ?", monitored path changed" : ""), MiscUtil.identityToString(metadata));
      dirty = true;
    }
  };


  public Neo4JMetaDataReloader(JrMetaData metadata, String []packages) {
    this(metadata, null, packages);
  }


  public Neo4JMetaDataReloader(JrMetaData metadata, Object typeSystem, String []packages) {
    this.metadata = metadata;
    this.typeSystem = typeSystem;
    this.packages = packages;

    // One directory watcher per rebel source, each limited to class files under the configured
    // packages and to the source's own filter, merged into a single watcher.
    RebelSource[] rs = IntegrationFactory
        .getInstance()
        .getRebelSources(Thread.currentThread().getContextClassLoader());
    if (rs != null) {
      List<Watcher> watchers = new ArrayList<Watcher>(rs.length);
      PathFilter packagesPathFilter = new PackagesPathFilter();
      for (RebelSource source : rs) {
        watchers.add(DirWatcher.make(source.getDir(), MultiPathFilter.make(
            ClassFilePathFilter.INSTANCE, packagesPathFilter, new RebelSourcePathFilter(source))));
      }
      anythingChanged = MultiWatcher.make(watchers);
    } else {
      jrLogger.info("No extra rebel paths for MetaData, persume {} is for exploded deploy", MiscUtil.identityToString(metadata));
      anythingChanged = null;
    }

    ReloaderFactory.getInstance().addClassReloadListener(cel.weak);
  }


  public synchronized void checkDirty() {

    if (dirty) {
      // Cleared before refreshing so a class event arriving during the refresh marks it dirty
      // again for the next call.
      dirty = false;

      ClassLoader cl = MiscUtil.getContextClassLoader();
      StopWatch sw = jrLogger.createStopWatch("MetaData#refresh");
      try {
        jrLogger.info("Will refresh {}", MiscUtil.identityToString(metadata));

        // Swapped to the captured loader and restored in finally, even if jrRefresh throws.
        MiscUtil.setContextClassLoader(contextClassLoader);
        metadata.jrRefresh(typeSystem, packages);
      } finally {
        sw.stop();
        MiscUtil.setContextClassLoader(cl);
      }
    }
  }

  // Accepts paths inside one of the configured packages, or every path when none are configured
  private class PackagesPathFilter implements PathFilter {
    @Override
    public boolean accept(String path) {
      if (packages != null && packages.length != 0) {
        // For example, com/acme/model/User.class becomes com.acme.model.User.class, which a
        // configured package com.acme accepts by prefix.
        path = path.replace('/', '.');
        for (String p : packages) {
          if (path.startsWith(p)) return true;
        }
        return false;
      }
      return true;
    }
  }
}
