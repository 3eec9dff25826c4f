package org.zeroturnaround.javarebel;

import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;

/**
 * Where plug-ins register the processors that patch classes as they load.
 */
public interface Integration {

  void addIntegrationProcessor(String classname, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(String[] classnames, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(ClassLoader cl, String classname, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(ClassLoader cl, String[] classnames, ClassBytecodeProcessor processor);

  void addBootClassProcessor(String classname, ClassBytecodeProcessor processor);

  /**
   * A processor for every class that loads, whatever its name; for classes of the bootstrap or
   * platform loader only where includeBootClasses is set.
   */
  void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean includeBootClasses);

  void addIntegrationProcessor(ClassLoader cl, ClassBytecodeProcessor processor, boolean includeBootClasses);

  /** The cleaner is held weakly and cleared after each class reload. */
  void addCacheCleaner(CacheCleaner cleaner);

  /**
   * The resources of the name as the class loader finds them, where a class path entry's rebel.xml
   * folder has the resource, that one instead.
   */
  Enumeration<URL> getTransparentResources(ClassLoader cl, String name);

  /** The first of {@link #getTransparentResources}; null where there is none. */
  URL findResource(ClassLoader cl, String name);

  /**
   * @return the class path folders of the rebel.xml files that the class loader finds, or null
   *         where it finds none.
   */
  RebelSource[] getRebelSources(ClassLoader cl);

  /** @return the folders of {@link #getRebelSources}, as URLs; null where there are none. */
  URL[] getRebelURLs(ClassLoader cl);

  /**
   * Has the class files of the loader's classes found through the given source (say among the
   * loader's own class path alone, where it loads child first), so that changes to them are seen.
   */
  void registerClassLoader(ClassLoader cl, ClassResourceSource source);

  /**
   * Defines a class that a plug-in generated (say an EJB wrapper) in the class loader, so that
   * {@link #redefineReloadableClass} can replace its code later.
   *
   * @return the class, or null where it could not be defined so (the caller defines it as usual)
   */
  Class<?> defineReloadableClass(ClassLoader cl, String name, byte[] bytecode, ProtectionDomain pd);

  /** Replaces the code of a class with newly generated code. */
  void redefineReloadableClass(Class<?> klass, byte[] bytecode);

  /** @return the class of that name that {@link #defineReloadableClass} defined in the loader, or null. */
  Class<?> findReloadableClass(ClassLoader cl, String name);

  /**
   * The listener is told when the class loader is destroyed (its application undeployed); it is
   * held as long as the loader.
   */
  void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener);

  /** @return whether a rebel.xml folder has the resource in place of the one the class loader finds. */
  boolean isResourceReplaced(ClassLoader cl, String name);

  /** The callback runs once, when the application's main class starts (at once where it has). */
  void addAfterMainCallback(AfterMainCallback callback);

  /**
   * As {@link #defineReloadableClass(ClassLoader, String, byte[], ProtectionDomain)}; where
   * checkNow is true the class is then checked for reload at once (callers passing false check it
   * themselves).
   */
  default Class<?> defineReloadableClass(ClassLoader cl, String name, byte[] bytecode, ProtectionDomain pd, boolean checkNow) {
    Class<?> klass = defineReloadableClass(cl, name, bytecode, pd);
    if (checkNow)
      ReloaderFactory.getInstance().checkAndReload(klass);
    return klass;
  }

  /**
   * As {@link #redefineReloadableClass(Class, byte[])}; where checkNow is true the class is then
   * checked for reload at once (callers passing false check it themselves).
   */
  default void redefineReloadableClass(Class<?> klass, byte[] bytecode, boolean checkNow) {
    redefineReloadableClass(klass, bytecode);
    if (checkNow)
      ReloaderFactory.getInstance().checkAndReload(klass);
  }
}
