package org.zeroturnaround.javarebel.integration.util;

import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * Small helpers for logging objects and switching the context class loader.
 */
public class MiscUtil {

  /** @return the class name and identity hash of the object, as Object.toString gives them. */
  public static String identityToString(Object o) {
    if (o == null)
      return "null";
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  /** @return the name and identity of the class loader and of each of its parents. */
  public static String dumpToString(ClassLoader cl) {
    StringBuilder sb = new StringBuilder(identityToString(cl));
    for (ClassLoader p = cl == null ? null : cl.getParent(); p != null; p = p.getParent())
      sb.append(" -> ").append(identityToString(p));
    return sb.toString();
  }

  public static ClassLoader getContextClassLoader() {
    return Thread.currentThread().getContextClassLoader();
  }

  /** @return the context class loader set before. */
  public static ClassLoader setContextClassLoader(ClassLoader cl) {
    Thread t = Thread.currentThread();
    ClassLoader old = t.getContextClassLoader();
    t.setContextClassLoader(cl);
    return old;
  }

  public static ClassLoader getSystemClassLoader() {
    return ClassLoader.getSystemClassLoader();
  }

  public static boolean objectEquals(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  /** @return the arguments the JVM was started with. */
  public static List<String> getVmArguments() {
    return ManagementFactory.getRuntimeMXBean().getInputArguments();
  }
}
