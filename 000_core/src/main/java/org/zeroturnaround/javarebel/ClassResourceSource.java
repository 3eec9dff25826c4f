package org.zeroturnaround.javarebel;

/**
 * Finds class files without loading the classes.
 */
public interface ClassResourceSource {

  /**
   * @return the class file of the named class, or null where the class is absent.
   */
  Resource getClassResource(String className);
}
