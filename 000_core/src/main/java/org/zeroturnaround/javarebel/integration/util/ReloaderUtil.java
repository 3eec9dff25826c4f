package org.zeroturnaround.javarebel.integration.util;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.agent.AgentReloader;

/**
 * Reloader checks over several classes, and the reloadable parts of class hierarchies.
 */
public class ReloaderUtil {

  /** Checks each class; @return whether any was reloaded. */
  public static boolean checkAndReload(Collection<? extends Class<?>> classes) {
    boolean reloaded = false;
    Reloader reloader = ReloaderFactory.getInstance();
    for (Object c : classes.toArray()) {
      if (c != null && reloader.checkAndReload((Class<?>) c))
        reloaded = true;
    }
    return reloaded;
  }

  /** @return the interface with all the interfaces it extends. */
  public static Collection<Class<?>> withParentInterfaces(Class<?> iface) {
    return ClassReflectionUtil.getClassHierarchy(iface);
  }

  public static Collection<Class<?>> withParentInterfaces(Collection<? extends Class<?>> ifaces) {
    return ClassReflectionUtil.getClassHierarchies(ifaces);
  }

  /** @return the class and its superclasses and interfaces that are reloadable. */
  public static Collection<Class<?>> getReloadableClassHierarchy(Class<?> klass) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    Reloader reloader = ReloaderFactory.getInstance();
    for (Class<?> c : ClassReflectionUtil.getClassHierarchy(klass)) {
      if (reloader.isReloadableClass(c))
        result.add(c);
    }
    return result;
  }

  public static Collection<Class<?>> getReloadableClassHierarchies(Class<?>[] classes) {
    return getReloadableClassHierarchies(Arrays.asList(classes));
  }

  public static Collection<Class<?>> getReloadableClassHierarchies(Collection<? extends Class<?>> classes) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    for (Class<?> c : classes)
      result.addAll(getReloadableClassHierarchy(c));
    return result;
  }

  /** @return whether the class or any of its superclasses or interfaces is reloadable. */
  public static boolean isReloadableClassHierarchy(Class<?> klass) {
    return !getReloadableClassHierarchy(klass).isEmpty();
  }

  public static boolean existsReloadableClassHierarchy(Class<?>[] classes) {
    for (Class<?> c : classes) {
      if (isReloadableClassHierarchy(c))
        return true;
    }
    return false;
  }

  /** @return whether a class of the collection other than klass is being reloaded right now. */
  public static boolean isReloadingAnyClass(Collection<? extends Class<?>> classes, Class<?> klass) {
    Reloader reloader = ReloaderFactory.getInstance();
    for (Class<?> c : classes) {
      if (c != klass && reloader.isReloadingClass(c))
        return true;
    }
    return false;
  }

  /** @return whether the class loader has loaded the named class already. */
  public static boolean isLoadedClass(ClassLoader cl, String className) {
    Instrumentation inst = AgentReloader.getInstrumentation();
    if (inst != null) {
      for (Class<?> c : inst.getInitiatedClasses(cl)) {
        if (c.getName().equals(className))
          return true;
      }
      return false;
    }
    try {
      Method m = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
      m.setAccessible(true);
      return m.invoke(cl, className) != null;
    }
    catch (Exception e) {
      return false;
    }
  }
}
