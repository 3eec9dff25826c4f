/*
 * An xbean Archive over class directories, either rebel.xml sources or one plain directory, that
 * lists class names by walking the file system and loads bytecode and classes through a class
 * loader that can later be swapped. A file monitor on those directories marks the archive dirty,
 * and the cached name list is then rebuilt on the next iteration. Every iteration registers the
 * archive in a per-thread set. AnnotationFinderCBP resets and collects that set around the finder
 * constructor, and AnnotationFinderHelper later asks the set which archives are dirty.
 */
package org.zeroturnaround.jrebel.openwebbeans.xbean;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xbean.finder.archive.Archive;
import org.apache.xbean.finder.archive.ArchiveIterator;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.openwebbeans.openejb.OpenEjbDetector;
import org.zeroturnaround.jrebel.openwebbeans.openejb.OpenEjbReloader;

public class JRebelArchive implements Archive, JrLoaderArchive {

  private final static Logger log = LoggerFactory.getInstance().productPrefix("OpenWebBeans");

  /**
   * This holds, per thread, the archives iterated since the last resetArchiveCreated. It stays
   * null until the first addArchive.
   */
  private static ThreadLocal<Set<JrLoaderArchive>> archiveCreated = new ThreadLocal<Set<JrLoaderArchive>>();

  private final FileMonitorAdapter fsnotify = new FileMonitorAdapter();
  /**
   * The loader is not final because replacedClassloaders can swap it for its replacement.
   */
  private ClassLoader loader;
  private final RebelSource[] sources;
  private final File dir;
  /**
   * The cached class names are null before the first scan and after isDirty detects a change.
   */
  private List<String> list = null;

  public JRebelArchive(ClassLoader loader, RebelSource[] sources) {
    this.loader = loader;
    this.sources = sources;
    this.dir = null;

    // During an OpenEJB reload the constructor returns before logging, adding monitored
    // directories or registering paths.
    if (OpenEjbDetector.hasOpenEjb() && OpenEjbReloader.isReloading()) {
      return;
    }

    log.info("New rebel archive '{}'", this);

    for (RebelSource s : sources) {
      fsnotify.addRecursiveDir(s.getDir());
    }
    try {
      loader.getResources("");
    }
    catch (Exception ignored) {
    }

    if (OpenEjbDetector.hasOpenEjb()) {
      OpenEjbReloader.registerMonitoredPath(sources);
    }
  }

  public JRebelArchive(ClassLoader loader, File dir) {
    this.loader = loader;
    // With an empty sources array, the source loop in _iterator does nothing and only dir is
    // scanned.
    this.sources = new RebelSource[0];
    this.dir = dir;

    if (OpenEjbDetector.hasOpenEjb() && OpenEjbReloader.isReloading()) {
      return;
    }

    log.info("New rebel archive '{}'", this);

    fsnotify.addRecursiveDir(dir);
    try {
      loader.getResources("");
    }
    catch (Exception ignored) {
    }

    if (OpenEjbDetector.hasOpenEjb()) {
      OpenEjbReloader.registerMonitoredPath(dir);
    }
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(100);
    sb.append(MiscUtil.identityToString(this)).append(" (").append(MiscUtil.identityToString(loader)).append(") for Path: ");
    if (dir != null) {
      sb.append(dir);
    }
    else {
      for (int i = 0; i < sources.length; i++) {
        if (i > 0) {
          sb.append(", ");
        }
        sb.append(sources[i].getDir());
      }
    }
    return sb.toString();
  }

  /**
   * Everything from the first '<', then the first '>', is cut off, and dotted names become
   * resource paths. For example, "com.x.Foo<T>" becomes "com/x/Foo.class". A name already ending
   * in ".class" is used as is. A missing resource throws ClassNotFoundException.
   */
  public InputStream getBytecode(String className) throws IOException, ClassNotFoundException {
    int pos = className.indexOf('<');
    if (pos > -1) {
      className = className.substring(0, pos);
    }
    pos = className.indexOf('>');
    if (pos > -1) {
      className = className.substring(0, pos);
    }
    if (!className.endsWith(".class")) {
      className = className.replace('.', '/') + ".class";
    }

    URL resource = loader.getResource(className);
    if (resource != null) {
      return new BufferedInputStream(resource.openStream());
    }
    else {
      throw new ClassNotFoundException(className);
    }
  }

  public Class<?> loadClass(String className) throws ClassNotFoundException {
    return loader.loadClass(className);
  }

  public Iterator<Entry> iterator() {
    return new ArchiveIterator(this, _iterator());
  }

  /**
   * Each call registers this archive in the per-thread set. The list is rebuilt in place only when
   * it is null or the monitor is dirty, and the returned iterator walks the cached list itself.
   */
  public Iterator<String> _iterator() {
    addArchive(this);
    if (list == null || fsnotify.isDirty()) {
      StopWatch sw = log.createStopWatch("archiveScan");
      try {
        if (list == null) list = new ArrayList<String>();
        list.clear();

        for (RebelSource s : sources) {
          scanDir(s, s.getDir(), list, "");
        }

        if (dir != null) {
          scanDir(null, dir, list, "");
        }
      }
      finally {
        if (sw != null) {
          sw.stop();
        }
      }
    }
    return list.iterator();
  }

  /**
   * The dotted package prefix grows with each subdirectory, so dir/com/x/Foo.class yields
   * "com.x.Foo". Base names that still contain a dot are skipped. For a rebel source, the class is
   * kept only if acceptPath accepts the slashed package path, such as "com/x/". An unreadable
   * directory is treated as empty.
   */
  private void scanDir(RebelSource s, File dir, List<String> classNames, String packageName) {
    File[] files = dir.listFiles();
    for (File file : files != null ? files : new File[0]) {
      if (file.isDirectory()) {
        scanDir(s, file, classNames, packageName + file.getName() + ".");
      }
      else if (file.getName().endsWith(".class")) {
        String name = file.getName();
        name = name.replaceFirst(".class$", "");
        if (!name.contains(".")) {
          if (s == null) {
            classNames.add(packageName + name);
          }
          else if (s.acceptPath(packageName.replace('.', '/'))) {
            classNames.add(packageName + name);
          }
        }
      }
    }
  }

  public static void resetArchiveCreated() {
    archiveCreated.set(null);
  }

  public static void addArchive(JrLoaderArchive a) {
    Set<JrLoaderArchive> s = archiveCreated.get();
    if (s == null) {
      s = WeakUtil.createWeakHashSet();
      archiveCreated.set(s);
    }
    s.add(a);
  }

  public static Set<JrLoaderArchive> getArchivesCreated() {
    return archiveCreated.get();
  }

  /**
   * Null or empty input yields an empty set. Checking isDirty also drops each dirty archive's
   * cached list.
   */
  public static Set<JrLoaderArchive> getDirtyArchives(Set<JrLoaderArchive> allArchives) {
    if (allArchives == null || allArchives.size() == 0) return Collections.emptySet();
    Set<JrLoaderArchive> dirtyArchives = new HashSet<JrLoaderArchive>();
    for (JrLoaderArchive a : allArchives) {
      if (a.isDirty()) {
        dirtyArchives.add(a);
      }
    }
    return dirtyArchives;
  }

  public static void replacedClassloaders(Set<JrLoaderArchive> archives, Map<ClassLoader, ClassLoader> rc) {
    if (archives == null) return;
    for (JrLoaderArchive a : archives) {
      a.replacedClassloaders(rc);
    }
  }

  /**
   * The loader changes only when the map holds a non-null replacement for the current loader.
   */
  public void replacedClassloaders(Map<ClassLoader, ClassLoader> rc) {
    if (rc.get(loader) != null) {
      loader = rc.get(loader);
    }
  }

  /**
   * Dropping the list here forces the next _iterator call to rescan the directories.
   */
  public boolean isDirty() {
    // check fs events
    if (fsnotify.isDirty()) {
      if (log.isEnabled()) {
        log.info("We found a dirty archive '{}'", this.toString());
      }
      list = null;
      return true;
    }

    return false;
  }
}
