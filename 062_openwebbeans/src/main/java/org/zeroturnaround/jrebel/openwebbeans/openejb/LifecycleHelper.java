/*
 * Collects classes reported by class events into a queue and drives redeployment of a chosen set
 * of bean classes. onClassEvent queues classes for event types 1 and 2 unless they are currently
 * being deployed. resetFactory resets each queued class on an annotated element factory, and
 * getReloadedClasses drains the queue into names, so resetFactory must run first to see the same
 * classes. deploy marks bean names in a static set shared by all instances for the length of the
 * jrDeploy call, which lets the static filter and isReloadingClass restrict other code to those
 * beans.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.jrebel.openwebbeans.JrDeploy;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrAnnotatedElementFactory;

public class LifecycleHelper extends ClassEventListenerAdapter {

  /**
   * Names of beans being deployed right now; it is static and synchronized, so static filter
   * callers on any thread see the same marks.
   */
  private static final Set<String> reloadingClasses = Collections.synchronizedSet(new HashSet<String>());

  private final Set<Class<?>> reloadQueue = Collections.synchronizedSet(new HashSet<Class<?>>());
  private JrDeploy lifecycle;

  public LifecycleHelper(JrDeploy lifecycle) {
    super(1);
    this.lifecycle = lifecycle;
  }

  public void onClassEvent(int eventType, Class<?> clazz) {
    // Other event types are ignored, and a class whose bean is currently being deployed is not
    // queued again.
    if (eventType != 1 && eventType != 2) return;
    if (!isReloadingClass(clazz)) {
      reloadQueue.add(clazz);
    }
  }

  public void deploy(Set<Class<?>> beanClasses, Set<String> beans, Set<String> removedBeans) {
    // An empty bean set skips deployment entirely; the finally block removes the marks even if
    // jrDeploy throws.
    if (beans.size() == 0) return;
    reloadingClasses.addAll(beans);
    try {
      lifecycle.jrDeploy(filter(beanClasses, beans, removedBeans), true);
    } finally {
      reloadingClasses.removeAll(beans);
    }
  }

  /**
   * Returns the same set unchanged when either set is empty; otherwise it keeps only classes whose
   * names are marked, so classes {A, B} with A marked yields {A}.
   */
  public static Set<Class<?>> filter(Set<Class<?>> classes) {
    if (classes.size() > 0 && reloadingClasses.size() > 0) {
      return filter(classes, reloadingClasses, Collections.<String>emptySet());
    }
    return classes;
  }

  public static Set<Class<?>> filter(Set<Class<?>> classes, Set<String> beans, Set<String> removedBeans) {
    Set<Class<?>> result = new HashSet<Class<?>>();
    for (Class<?> c : classes) {
      if (beans.contains(c.getName()) && !removedBeans.contains(c.getName())) {
        result.add(c);
      }
    }
    return result;
  }

  public void resetFactory(JrAnnotatedElementFactory factory) {
    synchronized (reloadQueue) {
      for (Class<?> reloadedClass : reloadQueue) {
        factory.reset(reloadedClass);
      }
    }
  }

  public Set<String> getReloadedClasses() {
    Set<String> reloadedClassNames = new HashSet<String>();
    synchronized (reloadQueue) {
      for (Class<?> reloadedClass : reloadQueue) {
        reloadedClassNames.add(reloadedClass.getName());
      }
      reloadQueue.clear();
    }
    return reloadedClassNames;
  }

  public static boolean isReloadingClass(Class<?> klass) {
    return reloadingClasses.contains(klass.getName());
  }
}
