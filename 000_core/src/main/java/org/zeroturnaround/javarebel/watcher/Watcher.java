package org.zeroturnaround.javarebel.watcher;

import java.util.Set;

/**
 * Watches files for changes. Paths are relative to the watched folder, '/'-separated
 * ("com/acme/Foo.class"). Each check compares with the state seen at the previous check (or at the
 * start), and then remembers the new state.
 */
public interface Watcher {

  /** @return whether any watched file was added, changed or removed since the previous check. */
  boolean hasChanged();

  /** @return the paths of the files added or changed since the previous check. */
  Set<String> getAddedOrChangedPaths();

  /** @return the paths of all watched files, as last seen. */
  Set<String> getPaths();
}
