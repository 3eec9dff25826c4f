package org.zeroturnaround.jrebel.openwebbeans.util;

import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Helps the OpenWebBeans scanner that AbstractMetaDataDiscoveryCBP patches: watches the class
 * folders of the bean deployments, and turns changed class files into class names.
 */
public class AMDDHelper {

  /**
   * Adds a watcher of class files for each bean deployment URL that is a folder and not watched
   * yet, keyed by the URL.
   */
  public static void createWatchers(Map<URL, Watcher> watchers, Map<String, URL> beanDeploymentUrls) {
    for (URL url : beanDeploymentUrls.values()) {
      if (url == null || watchers.containsKey(url) || !ResourceUtils.isFileURL(url)) {
        continue;
      }
      File dir = ResourceUtils.getFile(url);
      if (dir.isDirectory()) {
        watchers.put(url, DirWatcher.make(dir, ClassFilePathFilter.INSTANCE));
      }
    }
  }

  /**
   * "com/acme/Foo.class" gives "com.acme.Foo"; paths of other files are left out.
   */
  public static Set<String> getClassesNames(Set<String> paths) {
    Set<String> result = new HashSet<String>();
    for (String path : paths) {
      if (path.endsWith(".class")) {
        result.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
      }
    }
    return result;
  }
}
