package org.zeroturnaround.jrebel.websphere.ejb;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Run-time helper for the code that ResourceInjectionServiceImplCBP adds to ResourceInjectionServiceImpl.
 * <p>
 * Holds per-thread state of a reload in progress (changed classes, deployed object)
 * and merges injection targets that need re-injection into newly computed ones.
 */
public class ResourceInjectionServiceHelper {

  /**
   * Per-thread values. Callers set them back to null in finally blocks when a reload or an
   * initialize ends.
   */
  private static ThreadLocal<Set<Class<?>>> changedClasses = new ThreadLocal<Set<Class<?>>>();
  private static ThreadLocal<Object> deployedObject = new ThreadLocal<Object>();

  public static void setChangedClasses(Set<Class<?>> classes) {
    changedClasses.set(classes);
  }

  public static Set<Class<?>> getChangedClasses() {
    return changedClasses.get();
  }

  /**
   * Returns a new set of names. It returns null, rather than an empty set, when no changed classes
   * are set on this thread.
   */
  public static Set<String> getChangedClassesNames() {
    Set<Class<?>> classes = getChangedClasses();
    if (classes != null) {
      Set<String> results = new HashSet<String>();
      for (Class<?> clazz : classes) {
        results.add(clazz.getName());
      }
      return results;
    }
    return null;
  }

  public static void setDeployedObject(Object deployedObj) {
    deployedObject.set(deployedObj);
  }

  public static Object getDeployedObject() {
    return deployedObject.get();
  }

  /**
   * Fills 'newInjectionTargets' with entries from 'injectionTargetsForReInjection' that are missing,
   * then keeps in 'injectionTargetsForReInjection' only the entries that need re-injection.
   *
   * @param newInjectionTargets new injection targets
   * @param injectionTargetsForReInjection injection targets kept for re-injection
   */
  public static void mergeExistingTargetsIntoNewTargets(final Map newInjectionTargets,
                                                        final Map injectionTargetsForReInjection) {
    // Adding first means filtering also sees the entries that were carried over. For example: new
    // {A}, existing {A, B with Context, C without}. New becomes {A, B, C}, and existing becomes
    // {B}, plus A only if the new A uses Context.
    addInjectionTargetsToReInject(newInjectionTargets, injectionTargetsForReInjection);
    filterInjectionTargetsToReInject(newInjectionTargets, injectionTargetsForReInjection); // leave only targets that need re-injection
  }

  /**
   * Leaves only injection targets that need re-injection.
   */
  private static void filterInjectionTargetsToReInject(final Map newInjectionTargetMap,
                                                       final Map injectionTargetsForReInjection) {
    Iterator it = newInjectionTargetMap.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();

      // Values must be JrInjectionTarget arrays, or the cast fails. Only the re-injection map is
      // pruned; the new map keeps every entry.
      if (shouldReInject((JrInjectionTarget[]) entry.getValue())) {
        injectionTargetsForReInjection.put(entry.getKey(), entry.getValue());
      } else {
        injectionTargetsForReInjection.remove(entry.getKey());
      }
    }
  }

  /**
   * Fills 'newInjectionTargetMap' with previously gathered injection targets.
   */
  private static void addInjectionTargetsToReInject(final Map newInjectionTargetMap,
                                                    final Map injectionTargetsToReInject) {
    Iterator it = injectionTargetsToReInject.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();

      // Adds only if NOT PRESENT:
      if (!newInjectionTargetMap.containsKey(entry.getKey())) {
        newInjectionTargetMap.put(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Only targets injected with javax.ws.rs.core.Context need re-injection.
   */
  private static boolean shouldReInject(JrInjectionTarget[] injectionTargets) {
    // An empty array yields false. Comparing by name does not depend on which loader loaded the
    // annotation class.
    for (JrInjectionTarget injectionTarget: injectionTargets) {
      Class<?> annotation = injectionTarget.getAnnotation();
      if ("javax.ws.rs.core.Context".equals(annotation.getName())) {
        return true;
      }
    }
    return false;
  }
}
