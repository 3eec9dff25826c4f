package org.zeroturnaround.jrebel.core.weld;

import java.io.File;
import java.net.URL;
import java.util.Set;
import java.util.TreeSet;

import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Tells what changed in a bean deployment archive since its last scan, from the classes it holds
 * after a rescan and the class names it had seen before.
 */
public class BeanDeploymentArchiveChangedClassFinder {

  /**
   * A class not seen before is added; a seen class whose class file is gone is removed, one whose
   * class file is newer than the archive's last scan is changed. The seen names are brought up to
   * date.
   */
  public static BeanDeploymentArchiveChanges getChanges(JrBeanDeploymentArchive bda, Set<Class<?>> allClasses,
      Set<String> seenClassNames, JrBeansXml newBeansXml, JrBeansXml previousBeansXml) {
    long lastScan = bda.getBdaClasspathManager().getLastScanTime();
    Set<String> added = new TreeSet<String>();
    Set<String> changed = new TreeSet<String>();
    Set<String> removed = new TreeSet<String>();
    for (Class<?> klass : allClasses) {
      if (klass == null || klass.getClassLoader() == null)
        continue;
      String name = klass.getName();
      URL url = klass.getClassLoader().getResource(name.replace('.', '/') + ".class");
      if (url == null) {
        if (seenClassNames.remove(name))
          removed.add(name);
      }
      else if (seenClassNames.add(name))
        added.add(name);
      else if (lastModified(url) > lastScan)
        changed.add(name);
    }
    boolean beansXmlChanged = newBeansXml == null ? previousBeansXml != null : !newBeansXml.equals(previousBeansXml);
    return new BeanDeploymentArchiveChanges(added, changed, removed, beansXmlChanged);
  }

  private static long lastModified(URL url) {
    File file = ResourceUtil.getFileFromURL(url);
    return file != null ? file.lastModified() : ResourceUtil.asResource(url).lastModified();
  }
}
