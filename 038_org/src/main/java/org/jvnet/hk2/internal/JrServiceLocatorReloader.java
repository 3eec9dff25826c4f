package org.jvnet.hk2.internal;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.glassfish.hk2.api.ActiveDescriptor;
import org.glassfish.hk2.api.Descriptor;

/**
 * Keeps a service locator up to date with its binders, service classes and inhabitants files.
 */
public interface JrServiceLocatorReloader {

  void registerBinders(List<SystemDescriptor<?>> descriptors);

  void registerServiceClass(ActiveDescriptor<?> descriptor);

  void addInhabitantsFileMappings(Map<URL, Set<Descriptor>> mappings);

  /**
   * Reloads what changed before the locator is used. A reloader that checks on every intercepted
   * call (JrServiceLocatorProxy) has nothing more to do here.
   */
  default void checkReload() {
  }

  /** True while the locator is being reloaded. */
  default boolean isReloading() {
    return false;
  }
}
