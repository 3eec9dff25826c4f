/*
 * Binding contract exposing current and cached binding maps, a cache presence check and release,
 * and a restore step that takes changed and validated class sets.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import java.util.Map;
import java.util.Set;

public interface JrInjectionProcessor {

  void setCachedBindings(Map cachedBindings);

  boolean hasCachedBindings();

  Map getBindings();

  Map getCachedBindings();

  void restoreBindingsForUnchangedClasses(Set changedClasses, Set validated);

  void releaseCache();
}
