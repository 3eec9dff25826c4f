package org.zeroturnaround.javarebel;

/**
 * Where the agent's own classes stand among the application's class loaders.
 */
public interface MiscIntegration {

  /** @return whether the named class is one of the agent's own, served by the agent's jar. */
  boolean isRebelSystemClass(String className);

  /**
   * Has the class loader serve the agent's classes of the given packages (paths with '/') itself,
   * so they link against the framework classes that loader holds.
   *
   * @return whether the packages were made local to the loader.
   */
  boolean addIntoLocalPackages(ClassLoader cl, String... packages);
}
