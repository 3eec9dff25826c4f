package org.zeroturnaround.jrebel.core.weld;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.watcher.DirWatcher;

/**
 * Whether the class folders of a bean deployment archive changed since its last scan.
 */
public class BdaClasspathManager {

  private final List<File> dirs = new ArrayList<File>();

  private final List<DirWatcher> watchers = new ArrayList<DirWatcher>();

  private boolean changed = false;

  private long lastScanTime = System.currentTimeMillis();

  public synchronized void watch(File dir) {
    if (!dirs.contains(dir)) {
      dirs.add(dir);
      watchers.add(DirWatcher.make(dir, null));
    }
  }

  public synchronized boolean isRescanNeeded() {
    for (DirWatcher watcher : watchers) {
      if (watcher.hasChanged())
        changed = true;
    }
    return changed;
  }

  /** The rescan finished: later changes count anew. */
  public synchronized void reset() {
    changed = false;
    lastScanTime = System.currentTimeMillis();
  }

  /** When the archive was last scanned: created, or a rescan finished. */
  public synchronized long getLastScanTime() {
    return lastScanTime;
  }
}
