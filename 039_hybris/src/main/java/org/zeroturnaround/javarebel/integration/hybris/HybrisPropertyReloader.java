package org.zeroturnaround.javarebel.integration.hybris;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * Watches the project.properties files of the Hybris platform and its extensions, those beside the
 * class path folders of an owner's class loader (in the folder or the one above it, an extension's
 * root), and tells each owner whether one changed since it last asked.
 */
public class HybrisPropertyReloader {

  private static final HybrisPropertyReloader INSTANCE = new HybrisPropertyReloader();

  public static HybrisPropertyReloader getInstance() {
    return INSTANCE;
  }

  private final Map<ClassLoader, List<File>> files = new WeakHashMap<ClassLoader, List<File>>();

  /** The time stamps of the files when each owner last asked. */
  private final Map<Object, Map<File, Long>> seen = new WeakIdentityHashMap<Object, Map<File, Long>>();

  /** @return whether a file changed since the owner last asked; false the first time. */
  public synchronized boolean hasDirtyFiles(Object owner) {
    Map<File, Long> now = new HashMap<File, Long>();
    for (File file : files(owner.getClass().getClassLoader()))
      now.put(file, file.lastModified());
    Map<File, Long> before = seen.put(owner, now);
    return before != null && !before.equals(now);
  }

  private List<File> files(ClassLoader cl) {
    List<File> result = files.get(cl);
    if (result == null) {
      result = new ArrayList<File>();
      try {
        for (Enumeration<URL> e = cl.getResources(""); e.hasMoreElements();) {
          File dir = ResourceUtil.getFileFromURL(e.nextElement());
          for (int up = 0; dir != null && up < 2; up++, dir = dir.getParentFile()) {
            File file = new File(dir, "project.properties");
            if (file.isFile() && !result.contains(file))
              result.add(file);
          }
        }
      }
      catch (IOException e) {
        LoggerFactory.getInstance().error("Could not list the class path folders of {}", cl, e);
      }
      files.put(cl, result);
    }
    return result;
  }
}
