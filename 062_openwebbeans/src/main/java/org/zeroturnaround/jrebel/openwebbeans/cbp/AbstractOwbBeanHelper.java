/*
 * Keeps the live instances a bean has produced, each paired with its creational context, and calls
 * the bean's jrCreate again with each context so its injection points are filled anew.
 * reinjectInjectionPoints copies the instance map, then for each entry sets a per-thread
 * re-injecting flag and a per-thread old instance around jrCreate, clearing both afterwards. Dirty
 * and reloaded flags and a set of resettable dependencies are kept for callers to set, read and
 * trigger.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.enterprise.context.spi.CreationalContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class AbstractOwbBeanHelper {

  private static Logger log = LoggerFactory.getLogger("OpenWebBeans");

  /**
   * Static, so one slot per thread is shared by every helper; it is non-null only while reinject's
   * jrCreate runs or after setOldInstance.
   */
  private static ThreadLocal<Object> oldInstance = new ThreadLocal<Object>();

  private volatile boolean reloaded = false;

  /**
   * Iterating a synchronizedMap requires holding its lock, which is why reinjectInjectionPoints
   * copies it inside synchronized (instanceToCtx).
   */
  protected final Map<Object, CreationalContext<?>> instanceToCtx =
    Collections.synchronizedMap(new WeakIdentityHashMap());

  private final Set<JrResettable> dependencies = Collections.synchronizedSet(WeakUtil.<JrResettable>createWeakIdentityHashSet());

  protected final JrAbstractOwbBean bean;

  private final ThreadLocal<Boolean> reInjectingOnThread = new ThreadLocal<Boolean>();

  private final AtomicBoolean dirty = new AtomicBoolean(false);

  public AbstractOwbBeanHelper(JrAbstractOwbBean bean) {
    this.bean = bean;
  }

  public void reinjectInjectionPoints() {
    // Cleared before the work begins, so a markAsDirty call that arrives during re-injection
    // leaves the helper dirty again.
    dirty.set(false);
    StopWatch sw = log.createStopWatch("re-inject");
    try {
      log.debug(Thread.currentThread() + " Reinjecting beans with class {} on {}", MiscUtil.identityToString(bean.jrGetBeanClass()), MiscUtil.identityToString(bean));
      Map<Object, CreationalContext<?>> map = null;
      // The copy lets registerInstance and unregisterInstance run during the loop without
      // disturbing iteration or holding the lock across jrCreate.
      synchronized (instanceToCtx) {
        map = new IdentityHashMap(instanceToCtx);
      }
      for (final Map.Entry<Object, CreationalContext<?>> e : map.entrySet()) {
        final Object instance = e.getKey();
        CreationalContext<?> ctx = e.getValue();
        log.trace("Found instance {} with context {}", MiscUtil.identityToString(instance), MiscUtil.identityToString(ctx));
        try {
          // One flag per helper and per thread; the instrumented postConstruct reads it.
          reInjectingOnThread.set(Boolean.TRUE);
          reinject(instance, ctx);
        }
        finally {
          reInjectingOnThread.remove();
        }
      }
    }
    finally {
      if (sw != null) {
        sw.stop();
      }
      log.trace(Thread.currentThread()+" Stop reinjecting beans with class {} on {}", MiscUtil.identityToString(bean.jrGetBeanClass()), MiscUtil.identityToString(bean));
    }
  }

  protected void reinject(Object instance, CreationalContext<?> ctx) {
    try {
      oldInstance.set(instance);
      bean.jrCreate(ctx);
    }
    finally {
      oldInstance.set(null);
    }
  }

  public boolean isDirty() {
    return dirty.get();
  }

  public void markAsDirty() {
    dirty.set(true);
  }

  public Object getOldInstance() {
    return oldInstance.get();
  }

  public void setOldInstance(Object object) {
    oldInstance.set(object);
  }

  public void resetDependencies() {
    // Each reset() runs while the set's lock is held, so a concurrent addDependency waits until
    // all resets finish.
    synchronized (dependencies) {
      for (final JrResettable dependency : dependencies) {
        dependency.reset();
      }
    }
  }

  public void registerInstance(Object instance, final CreationalContext<?> context) {
    instanceToCtx.put(instance, context);
  }

  public void unregisterInstance(Object instance) {
    instanceToCtx.remove(instance);
  }

  public void setReloaded() {
    reloaded = true;
  }

  public boolean isReloaded() {
    return reloaded;
  }

  public void addDependency(JrResettable r) {
    dependencies.add(r);
  }

  /**
   * A thread that never set the flag gets null here, which counts as false.
   */
  public boolean isReInjecting() {
    return Boolean.TRUE.equals(reInjectingOnThread.get());
  }
}
