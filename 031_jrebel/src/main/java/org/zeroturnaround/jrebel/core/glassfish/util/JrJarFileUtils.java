package org.zeroturnaround.jrebel.core.glassfish.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Closes the jar files that the JDK's jar URL handler caches, as Payara does after boot. Set
 * cleanupDelegated when the metrics service takes over that cleanup.
 */
public class JrJarFileUtils {

  private static final Logger log = LoggerFactory.getLogger("GlassFish");

  public static volatile boolean cleanupDelegated = false;

  public static void closeCachedJarFiles() {
    try {
      Class factory = Class.forName("sun.net.www.protocol.jar.JarFileFactory");
      Field field = factory.getDeclaredField("fileCache");
      field.setAccessible(true);
      Map cache = (Map) field.get(null);
      List files;
      synchronized (factory) {
        files = new ArrayList(cache.values());
      }
      for (Iterator it = files.iterator(); it.hasNext();) {
        try {
          ((JarFile) it.next()).close();
        }
        catch (Exception e) {
          log.error(e);
        }
      }
    }
    catch (Exception e) {
      log.info("Could not close the cached jar files: {}", e);
    }
  }
}
