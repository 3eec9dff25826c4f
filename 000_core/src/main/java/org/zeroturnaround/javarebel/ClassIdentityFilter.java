package org.zeroturnaround.javarebel;

/**
 * Picks out classes by their class loader and name (see
 * {@link ConfigurationFactory#addIncludeManagedFilter}).
 */
public interface ClassIdentityFilter {

  boolean matches(ClassLoader cl, String className);
}
