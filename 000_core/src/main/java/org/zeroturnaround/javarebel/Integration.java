package org.zeroturnaround.javarebel;

/**
 * Where plug-ins register the processors that patch classes as they load.
 */
public interface Integration {

  void addIntegrationProcessor(String classname, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(String[] classnames, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(ClassLoader cl, String classname, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(ClassLoader cl, String[] classnames, ClassBytecodeProcessor processor);

  void addBootClassProcessor(String classname, ClassBytecodeProcessor processor);
}
