package org.zeroturnaround.jrebel.websphere.common;

/**
 * The class loader of the web module being started on the current thread, set by the patched web
 * container around module start.
 */
public class RebelClassLoaderContext {

  private static final ThreadLocal<ClassLoader> classLoader = new ThreadLocal<ClassLoader>();

  public static void setClassLoader(ClassLoader cl) {
    classLoader.set(cl);
  }

  public static ClassLoader getClassLoader() {
    return classLoader.get();
  }
}
