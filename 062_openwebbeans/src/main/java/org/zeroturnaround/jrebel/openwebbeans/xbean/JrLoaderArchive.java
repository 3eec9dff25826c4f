package org.zeroturnaround.jrebel.openwebbeans.xbean;

import java.util.Map;

/**
 * An xbean archive that reads classes through a class loader (JarArchive patched by
 * JarArchiveCBP, JRebelArchive): it can switch to the loaders a reload put in place and tell
 * whether its classes changed.
 */
public interface JrLoaderArchive {

  void replacedClassloaders(Map<ClassLoader, ClassLoader> replacedClassloaders);

  boolean isDirty();
}
