package org.zeroturnaround.jrebel.core.glassfish.util;

import java.io.File;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Helpers of the web container and web services processors.
 */
public class WebServiceUtil {

  private static final Logger log = LoggerFactory.getLogger("GlassFish");

  /**
   * True when the class carries no HandlerChain annotation (javax.jws or jakarta.jws), so its
   * handler chain comes from the descriptor only.
   */
  public static boolean hasNoHandlerChainAnnotation(Class clazz) {
    Annotation[] annotations = clazz.getAnnotations();
    for (int i = 0; i < annotations.length; i++) {
      String name = annotations[i].annotationType().getName();
      if ("javax.jws.HandlerChain".equals(name) || "jakarta.jws.HandlerChain".equals(name))
        return false;
    }
    return true;
  }

  /**
   * A watcher over the class folders of the web application's class loader, or null when the
   * loader has none.
   */
  public static Watcher getWatcher(ClassLoader cl) {
    List watchers = new ArrayList();
    if (cl instanceof URLClassLoader) {
      URL[] urls = ((URLClassLoader) cl).getURLs();
      for (int i = 0; i < urls.length; i++) {
        if (!"file".equals(urls[i].getProtocol()))
          continue;
        File dir;
        try {
          dir = new File(urls[i].toURI());
        }
        catch (Exception e) {
          dir = new File(urls[i].getPath());
        }
        if (dir.isDirectory())
          watchers.add(DirWatcher.make(dir, null));
      }
    }
    return watchers.isEmpty() ? null : MultiWatcher.make(watchers);
  }

  /**
   * Calls onReload on each kept initializer with the classes the new initializer list (keyed by
   * initializer class) gives it.
   * A failing initializer is logged and the others still run.
   */
  public static void callServletInitializers(Map initializerList, List rebelInitializers, RebelServletContext context) {
    for (Iterator it = rebelInitializers.iterator(); it.hasNext();) {
      RebelServletContainerInitializer initializer = (RebelServletContainerInitializer) it.next();
      try {
        initializer.onReload((Set) initializerList.get(initializer.getClass()), context);
      }
      catch (Exception e) {
        log.error(e);
      }
    }
  }
}
