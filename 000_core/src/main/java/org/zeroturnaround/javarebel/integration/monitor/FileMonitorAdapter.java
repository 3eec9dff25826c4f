package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.watcher.DirWatcher;

/**
 * Watches files and folders (with their subfolders) for changes, by modification time.
 */
public class FileMonitorAdapter {

  private final List<DirWatcher> dirs = new ArrayList<DirWatcher>();

  private final Map<File, Long> files = new HashMap<File, Long>();

  public synchronized void addFile(File file) {
    files.put(file, Long.valueOf(file.lastModified()));
  }

  public synchronized void addRecursiveDir(File dir) {
    dirs.add(DirWatcher.make(dir, null));
  }

  /** True when a watched file or folder changed since the last check. */
  public synchronized boolean isDirty() {
    boolean dirty = false;
    for (DirWatcher dir : dirs) {
      if (dir.hasChanged())
        dirty = true;
    }
    for (Map.Entry<File, Long> e : files.entrySet()) {
      long lastModified = e.getKey().lastModified();
      if (lastModified != e.getValue().longValue()) {
        e.setValue(Long.valueOf(lastModified));
        dirty = true;
      }
    }
    return dirty;
  }

  /** Takes the present state as the one later checks compare with. */
  public synchronized void reset() {
    isDirty();
  }

  /** Stops watching everything. */
  public synchronized void destroy() {
    dirs.clear();
    files.clear();
  }
}
