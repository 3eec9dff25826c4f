/*
 * Tracks whether class files behind registered class loaders have changed, and produces change
 * stamps for single files. Each class loader gets one combined watcher over its rebel source
 * directories plus any exploded directories among its transparent resources, and isDirty polls all
 * of them. Separately, a static cache shared by all instances keeps one StampHolder per file,
 * turning that file's rebel classpath sources into a stamp string that moves forward when those
 * directories change.
 */
package org.zeroturnaround.jrebel.websphere.servlet.wlp.annocache;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * A class to watch for changes in ClassLoaders or files
 */
public class DirtyWatcher {

    static private final Logger jrLogger = LoggerFactory.getLogger("WebSphere");
    /**
     * Keyed by File and static, so every caller asking about the same file shares one watcher and
     * one stamp.
     */
    static private final Map<File, StampHolder> stampFileWatchers = Collections.synchronizedMap(new HashMap<File, StampHolder>());

    /**
     * Weak keys let an unused class loader be collected without this map holding it alive.
     */
    private final Map<ClassLoader, Watcher> dirWatchers = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Watcher>());
    private Object firstClassSource;

    /**
     * Add a ClassLoader to be watched.
     * If it is already there, ignore.
     */
    public void addClassLoader(ClassLoader cl) {
        // A loader already registered keeps its first watcher; sources added later are not picked
        // up.
        if (dirWatchers.containsKey(cl)) {
            return;
        }

        RebelSource[] sources = IntegrationFactory.getInstance().getRebelSources(cl);
        List<DirWatcher> watchers = new ArrayList<DirWatcher>();

        if (sources != null) {
            for (RebelSource source : sources) {
                watchers.add(DirWatcher.make(source.getDir(), MultiPathFilter.make(new PathFilter[]{ClassFilePathFilter.INSTANCE, new RebelSourcePathFilter(source)})));
                jrLogger.info("Annocache monitoring {}", source.getDir());
            }
        }

        // Only entries that resolve to a local directory are watched; archives and unresolvable
        // URLs are skipped.
        Enumeration<URL> urls = IntegrationFactory.getInstance().getTransparentResources(cl, "/");

        while (urls.hasMoreElements()) {
            URL u = urls.nextElement();
            try {
                File f = ResourceUtils.getFile(u);
                if (f.isDirectory()) {
                    watchers.add(DirWatcher.make(f, ClassFilePathFilter.INSTANCE));
                    jrLogger.info("Annocache monitoring exploded {}", f);
                }
            } catch (Exception e) {
                jrLogger.warn("Annocache failed to moniter {}", u);
            }
        }

        // Registered even when no directories were found, so a later call returns early instead of
        // rebuilding.
        dirWatchers.put(cl, MultiWatcher.make(watchers));
    }

    /**
     * Check whether something is dirty
     */
    public boolean isDirty() {
        if (dirWatchers.size() == 0) {
            return false;
        }
        // Iterating a synchronized map's entry set requires holding the map's own lock.
        synchronized (dirWatchers) {
            boolean isDirty = false;
            for (Map.Entry<ClassLoader, Watcher> me : dirWatchers.entrySet()) {
                // The loop does not stop at the first change, so every dirty loader is logged in
                // one pass.
                if (me.getValue().hasChanged()) {
                    isDirty = true;
                    jrLogger.info("Annocache is dirty in {}", me.getKey());
                }
            }
            return isDirty;
        }
    }

    /**
     * Remembers the class source. If more than one is set, the first one is kept.
     */
    public void setClassSource(Object cs) {
        // A null argument leaves the slot empty, so a later call can still fill it.
        if (firstClassSource == null) {
            firstClassSource = cs;
        }
    }

    /**
     * This returns the first ClassSource that was set
     */
    public Object getClassSource() {
        return firstClassSource;
    }

    /**
     * Create a new stamp checker for {source}, or return a currently working one
     */
    static public String computeStamp(File source) {
        // computeIfAbsent runs under the synchronized map's lock, so one holder is built per file
        // even when calls overlap.
        return stampFileWatchers.computeIfAbsent(source, StampHolder::new).getCurrentStamp();
    }

    /**
     * Watcher helper for a stamp checker
     */
    static class StampHolder {
        private final Watcher watcher;
        private long lastModified = -1L;

        StampHolder(File sourceFile) {
            RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(sourceFile);
            if (sources != null) {
                // The stamp starts from the file's own modification time; for example, a file
                // modified at 1000 gives "123456,1000" until its sources change.
                lastModified = sourceFile.lastModified();
                List<DirWatcher> watchers = new ArrayList<DirWatcher>();
                for (RebelSource source : sources) {
                    watchers.add(DirWatcher.make(source.getDir(), MultiPathFilter.make(new PathFilter[]{ClassFilePathFilter.INSTANCE, new RebelSourcePathFilter(source)})));
                    jrLogger.info("Stamp checker monitoring {} for {}", source.getDir(), sourceFile);
                }
                this.watcher = MultiWatcher.make(watchers);
            } else {
                // With no rebel sources, getCurrentStamp always returns null for this file.
                watcher = null;
            }
        }


        /**
         * Return a stamp of the form "123456,&lt;time&gt;" that changes whenever the watched
         * directories change, or null if nothing is watched.
         */
        synchronized String getCurrentStamp() {
            if (watcher == null) {
                return null;
            }
            // A detected change replaces the time with the current clock, e.g. a change seen at
            // 5000 turns the stamp into "123456,5000"; without a change the previous value is
            // reused.
            if (watcher.hasChanged()) {
                lastModified  = System.currentTimeMillis();
            }
            return "123456," + Long.toString(lastModified);
        }
    }
}
