package org.zeroturnaround.javarebel.integration.servlet;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Remembers each servlet container initializer that implements
 * {@link RebelServletContainerInitializer}, with the classes it was started with (those of its
 * HandlesTypes) and its context; after a reload of one of those classes, runs its onReload with
 * them.
 */
public class ServletContainerInitializers implements ClassEventListener {

  private static final Logger log = LoggerFactory.getInstance();

  /** The classes and the context of an initializer. */
  private static class Started {
    final Set<Class<?>> classes;
    final RebelServletContext context;

    Started(Set<Class<?>> classes, RebelServletContext context) {
      this.classes = classes;
      this.context = context;
    }
  }

  private static final Map<RebelServletContainerInitializer, Started> started =
      Collections.synchronizedMap(new WeakHashMap<RebelServletContainerInitializer, Started>());

  static {
    ReloaderFactory.getInstance().addClassReloadListener(new ServletContainerInitializers());
  }

  /** Called by the container after it ran the initializer's onStartup with the classes and the context. */
  public static void started(Object initializer, Set<Class<?>> classes, Object context) {
    if (initializer instanceof RebelServletContainerInitializer && context instanceof RebelServletContext && classes != null) {
      log.info("Servlet container initializer {} is registered: it runs again when its classes are reloaded", initializer.getClass().getName());
      started.put((RebelServletContainerInitializer) initializer, new Started(new LinkedHashSet<Class<?>>(classes), (RebelServletContext) context));
      // Undertow keeps no initializer once started: its context does
      ((RebelServletContext) context).setAttribute(ServletContainerInitializers.class.getName() + "." + initializer.getClass().getName(), initializer);
    }
  }

  public void onClassEvent(int eventType, Class<?> klass) {
    if (eventType != EVENT_RELOADED)
      return;
    Map<RebelServletContainerInitializer, Started> all;
    synchronized (started) {
      all = new HashMap<RebelServletContainerInitializer, Started>(started);
    }
    for (Map.Entry<RebelServletContainerInitializer, Started> e : all.entrySet()) {
      if (!e.getValue().classes.contains(klass))
        continue;
      Thread thread = Thread.currentThread();
      ClassLoader tccl = thread.getContextClassLoader();
      thread.setContextClassLoader(klass.getClassLoader());
      try {
        e.getKey().onReload(new LinkedHashSet<Class<?>>(e.getValue().classes), e.getValue().context);
      }
      catch (Throwable t) {
        log.error(t);
      }
      finally {
        thread.setContextClassLoader(tccl);
      }
    }
  }

  public int priority() {
    return PRIORITY_WEB;
  }
}
