package org.zeroturnaround.javarebel;

/**
 * An integration plug-in. The agent checks its dependencies against the application's class
 * loader and then calls {@link #preinit()}, where it registers its class processors.
 */
public interface Plugin {

  void preinit();

  boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource);

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();

  /** The framework versions the plug-in supports, for display; null where it doesn't say. */
  default String getSupportedVersions() {
    return null;
  }

  /** The framework versions the plug-in was tested with, for display; null where it doesn't say. */
  default String getTestedVersions() {
    return null;
  }
}
