package org.zeroturnaround.javarebel.integration.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The hierarchies of classes: a class with all its superclasses and interfaces.
 */
public class ClassReflectionUtil {

  public static Set<Class<?>> getClassHierarchy(Class<?> klass) {
    Set<Class<?>> hierarchy = new LinkedHashSet<Class<?>>();
    add(klass, hierarchy);
    return hierarchy;
  }

  public static Set<Class<?>> getClassHierarchies(Collection<? extends Class<?>> classes) {
    Set<Class<?>> hierarchies = new LinkedHashSet<Class<?>>();
    for (Class<?> klass : classes)
      add(klass, hierarchies);
    return hierarchies;
  }

  public static Set<Class<?>> getClassHierarchies(Class<?>[] classes) {
    return getClassHierarchies(Arrays.asList(classes));
  }

  private static void add(Class<?> klass, Set<Class<?>> to) {
    if (klass == null || !to.add(klass))
      return;
    add(klass.getSuperclass(), to);
    for (Class<?> i : klass.getInterfaces())
      add(i, to);
  }
}
