package org.zeroturnaround.jrebel.core.weld.glassfish;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.core.glassfish.util.ArchiveUtil;
import org.zeroturnaround.jrebel.core.weld.JrBeanDeploymentArchive;

/**
 * What the Weld processors of GlassFish share: the deployer's invocation context, the objects
 * GlassFish created through CDI, and the mapping of bean archives to workspace folders (see
 * ArchiveUtil).
 */
public class GlassfishUtil {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  private static volatile WeakReference<JrGlassFishContextHelper> contextHelper = new WeakReference<JrGlassFishContextHelper>(null);

  private static final Map<Object, List<JrReinjectableInstance>> managedObjects = new WeakHashMap<Object, List<JrReinjectableInstance>>();

  /** The archives whose folders are watched, while they live. */
  private static final Set<JrBeanDeploymentArchive> archives = WeakUtil.createWeakHashSet();

  public static void setGlassFishContext(JrGlassFishContextHelper helper) {
    contextHelper = new WeakReference<JrGlassFishContextHelper>(helper);
  }

  /** The current component invocation, or null when no deployer is known. */
  public static Object getCurrentContext() {
    JrGlassFishContextHelper helper = contextHelper.get();
    return helper == null ? null : helper.jrGetCurrent();
  }

  public static void enterContext(Object ctx) {
    JrGlassFishContextHelper helper = contextHelper.get();
    if (helper != null)
      helper.jrEnter(ctx);
  }

  public static void exitContext(Object ctx) {
    JrGlassFishContextHelper helper = contextHelper.get();
    if (helper != null)
      helper.jrExit(ctx);
  }

  /**
   * Keeps an object the bean manager produced. The objects kept before it are injected again if
   * their class changed, and dropped once they are gone.
   */
  public static void registerManagedObject(Object beanManager, JrReinjectableInstance instance) {
    List<JrReinjectableInstance> earlier;
    synchronized (managedObjects) {
      List<JrReinjectableInstance> instances = managedObjects.get(beanManager);
      if (instances == null)
        managedObjects.put(beanManager, instances = new ArrayList<JrReinjectableInstance>());
      earlier = new ArrayList<JrReinjectableInstance>(instances);
      instances.add(instance);
    }
    for (JrReinjectableInstance i : earlier) {
      if (!i.reinject()) {
        synchronized (managedObjects) {
          List<JrReinjectableInstance> instances = managedObjects.get(beanManager);
          if (instances != null)
            instances.remove(i);
        }
      }
    }
  }

  /** The archive seen through its workspace folders when its rebel.xml maps any, else itself. */
  public static Object wrapIfManaged(Object archive, URI uri, JrBeanDeploymentArchive bda) {
    Class readableArchive = findInterface(archive.getClass(), "org.glassfish.api.deployment.archive.ReadableArchive");
    Object mapped = readableArchive == null ? null : ArchiveUtil.createArchive(readableArchive, archive, uri);
    return mapped == null ? archive : mapped;
  }

  /** Watches the archive's folder and the workspace folders it maps for class changes. */
  public static void monitorArchive(URI uri, JrBeanDeploymentArchive bda) {
    if (uri == null || !"file".equals(uri.getScheme()))
      return;
    synchronized (archives) {
      archives.add(bda);
    }
    File archive = new File(uri);
    if (archive.isDirectory())
      bda.getBdaClasspathManager().watch(archive);
    for (File dir : ArchiveUtil.getMappedDirs(archive))
      bda.getBdaClasspathManager().watch(dir);
  }

  /**
   * Run at the start of each reload check: each watched archive whose folders changed is scanned
   * again, as on a reload (weld-beforeRequest), and what changed is logged.
   */
  public static void rescanArchives() {
    List<JrBeanDeploymentArchive> bdas;
    synchronized (archives) {
      bdas = new ArrayList<JrBeanDeploymentArchive>(archives);
    }
    for (JrBeanDeploymentArchive bda : bdas) {
      if (!bda.jrIsRescannable() || !bda.isRescanNeeded())
        continue;
      MonitorUtil.enter("weld-beforeRequest");
      try {
        bda.jrRescan();
        log.info("Rescanned bean archive {}: {}", ((BeanDeploymentArchive) bda).getId(), bda.getChanges());
      }
      catch (Exception e) {
        log.error("Rescan of bean archive {} failed", ((BeanDeploymentArchive) bda).getId(), e);
      }
      finally {
        MonitorUtil.exit("weld-beforeRequest");
        bda.rescanFinished();
      }
    }
  }

  /** The file of the entry in a workspace folder that the archive maps, or null. */
  public static URL resolveToUrl(Object archive, String entry) {
    try {
      URI uri = (URI) ReflectionUtil.invoke(archive, "getURI");
      if (uri == null || !"file".equals(uri.getScheme()))
        return null;
      for (File dir : ArchiveUtil.getMappedDirs(new File(uri))) {
        File f = new File(dir, entry);
        if (f.isFile())
          return f.toURI().toURL();
      }
    }
    catch (Exception e) {
      log.error(e);
    }
    return null;
  }

  public static <T> List<T> removeDuplicates(List<T> list) {
    return new ArrayList<T>(new LinkedHashSet<T>(list));
  }

  /** Keeps the first archive of each id. */
  public static void removeDuplicateBDAs(Collection<BeanDeploymentArchive> bdas) {
    Set<String> ids = new HashSet<String>();
    for (Iterator<BeanDeploymentArchive> it = bdas.iterator(); it.hasNext();) {
      if (!ids.add(it.next().getId()))
        it.remove();
    }
  }

  private static Class findInterface(Class c, String name) {
    for (Class<?> k : ClassReflectionUtil.getClassHierarchy(c)) {
      if (k.isInterface() && name.equals(k.getName()))
        return k;
    }
    return null;
  }
}
