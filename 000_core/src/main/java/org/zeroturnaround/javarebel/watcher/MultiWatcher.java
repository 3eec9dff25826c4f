package org.zeroturnaround.javarebel.watcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Watches with several watchers at once; each check asks every one of them.
 */
public class MultiWatcher implements Watcher {

  private final List<Watcher> watchers;

  private MultiWatcher(List<Watcher> watchers) {
    this.watchers = watchers;
  }

  public static Watcher make(Collection<? extends Watcher> watchers) {
    return new MultiWatcher(new ArrayList<Watcher>(watchers));
  }

  public boolean hasChanged() {
    boolean changed = false;
    for (Watcher watcher : watchers)
      changed |= watcher.hasChanged();
    return changed;
  }

  public Set<String> getAddedOrChangedPaths() {
    Set<String> paths = new HashSet<String>();
    for (Watcher watcher : watchers)
      paths.addAll(watcher.getAddedOrChangedPaths());
    return paths;
  }

  public Set<String> getPaths() {
    Set<String> paths = new HashSet<String>();
    for (Watcher watcher : watchers)
      paths.addAll(watcher.getPaths());
    return paths;
  }
}
