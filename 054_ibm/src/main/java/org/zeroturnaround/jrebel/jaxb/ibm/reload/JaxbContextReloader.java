/*
 * Ties each rewritten JAXB context to a reloader that rebuilds it in place. A static listener
 * receives class events and marks every registered reloader whose context's bean classes contain
 * the event class. The next public method call on that context runs checkAndReload, which builds a
 * fresh context through jrNewInstance and copies its instance fields into the old object, so
 * existing references stay valid.
 */
package org.zeroturnaround.jrebel.jaxb.ibm.reload;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Holds ties between Plugin and the JAXBContextImpl.
 * Handles reloading.
 */
public class JaxbContextReloader {
  private static final Logger log = LoggerFactory.getLogger("JAXB");

  private static final JaxbContextReloader[] ARRAY = new JaxbContextReloader[0];
  private final JrContext jrContext;
  /**
   * Filled once from the first context rebuilt; every later rebuild reuses the same Field list.
   */
  private static List<Field> updatableFields;

  /** Indicates if any Class used by the context has been reloaded. */
  private volatile boolean reloadHappened;

  private static final ThreadLocal<Boolean> reloading = new ThreadLocal<>();

  private static final Set<JaxbContextReloader> jaxbContexts = Collections.synchronizedSet(WeakUtil.<JaxbContextReloader>createWeakHashSet());

  static final ClassEventListener masterListener = new ClassEventListener() {
    {
      // The instance initializer registers this listener, through WeakUtil.weakCEL, while the
      // class is being initialized.
      ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));
    }

    public int priority() {
      return 0;
    }

    public void onClassEvent(int eventType, Class<?> klass) throws Exception {
      StopWatch sw = log.createStopWatch("JaxB#dirtyChecks");
      try {
        // copy for internal safety
        for (final JaxbContextReloader r : jaxbContexts.toArray(ARRAY)) {
          if (r != null) {
            r.checkDirty(klass);
          }
        }
      }
      finally {
        sw.stop();
      }
    }
  };

  private JaxbContextReloader(JrContext jrContext) {
    this.jrContext = jrContext;
    jaxbContexts.add(this);
    if(log.isTraceEnabled())
      log.trace("Create context '" + MiscUtil.identityToString(this) + "' '" + MiscUtil.identityToString(jrContext) + "'");
    
  }

  public static JaxbContextReloader create(Object context) {
    if (!(context instanceof JrContext)) {
      return null;
    }
    JrContext ctx = (JrContext) context;
    return new JaxbContextReloader(ctx);
  }

  /** Rebuilds jaxb-context. */
  private void rebuild() throws Exception {
    reloading.set(Boolean.TRUE);
    try {
      // jrNewInstance runs the constructor again with the stored arguments, and the new object
      // gets its own reloader registered in jaxbContexts.
      JrContext context = jrContext.jrNewInstance();

      updateFields(context);
    }
    finally {
      reloading.set(null);
    }
  }

  /** Returns context fields to reload, from the fresh-new context */
  private static synchronized List<Field> getUpdateableFields(JrContext context) {
    if (updatableFields == null) {
      Field[] fields = context.getClass().getDeclaredFields();
      updatableFields = new ArrayList<>(fields.length);
      for (Field f : fields) {
        // Skipping statics and the two injected fields lets the old context keep its own reloader
        // and recorded arguments.
        if (!Modifier.isStatic(f.getModifiers()) && !"__reloader".equals(f.getName()) &&
            !"jrConstructorArgs".equals(f.getName())) {
          f.setAccessible(true);
          updatableFields.add(f);
        }
      }
    }
    return updatableFields;
  }

  private void updateFields(JrContext context) throws Exception {
    for (Field f : getUpdateableFields(context)) {
      // Values are copied by reference from the fresh context into the original object.
      f.set(jrContext, f.get(context));
    }
  }

  /**
   * Called before each public context method, but rebuilds only when a class
   * of the current context was reloaded.
   */
  public void checkAndReload() throws Exception {
    // The volatile read keeps calls cheap when nothing changed, and the second read under the lock
    // lets only one thread rebuild. The flag is cleared before rebuild, so a class event that
    // arrives during the rebuild marks the context dirty again.
    if (reloadHappened) {
      synchronized (this) {
        if (reloadHappened) {
          log.info("Rebuilding context '{}'", MiscUtil.identityToString(jrContext));
          reloadHappened = false;
          long start = System.currentTimeMillis();
          rebuild();
          log.info("Rebuilding context finished '" + MiscUtil.identityToString(jrContext) + "' took " + (System.currentTimeMillis() - start) + " ms");
        }
      }
    }
  }

  public void checkDirty(Class<?> clazz) {
    if(jrContext != null) {
    	Set<Class<?>> classes = jrContext.jrGetBeanClasses();
      // Only a reloaded class that is a key of the context's bean map marks the context; other
      // classes leave it unmarked.
      if (classes.contains(clazz)) {
        if (log.isTraceEnabled())
          log.trace("Marked context dirty '" + MiscUtil.identityToString(this) +
                  "' context: " + MiscUtil.identityToString(jrContext) + " with classes: " + classes);
        reloadHappened = true;
      }
    }
  }

}
