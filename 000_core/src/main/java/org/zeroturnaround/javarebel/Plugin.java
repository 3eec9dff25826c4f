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
}
