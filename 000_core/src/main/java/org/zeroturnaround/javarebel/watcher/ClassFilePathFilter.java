package org.zeroturnaround.javarebel.watcher;

/**
 * Accepts class files.
 */
public class ClassFilePathFilter implements PathFilter {

  public static final ClassFilePathFilter INSTANCE = new ClassFilePathFilter();

  public boolean accept(String path) {
    return path.endsWith(".class");
  }
}
