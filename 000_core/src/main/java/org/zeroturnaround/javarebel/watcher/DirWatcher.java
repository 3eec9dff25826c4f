package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Watches the files of a folder by their modification times; the state at creation is the first
 * one checks compare with.
 */
public class DirWatcher implements Watcher {

  private final File dir;
  private final PathFilter pathFilter;
  private final ResourceByteFilter byteFilter;
  private final boolean recursive;
  private Map<String, Long> lastSeen;

  private DirWatcher(File dir, PathFilter pathFilter, ResourceByteFilter byteFilter, boolean recursive) {
    this.dir = dir;
    this.pathFilter = pathFilter;
    this.byteFilter = byteFilter;
    this.recursive = recursive;
    this.lastSeen = scan();
  }

  /** Watches the files under the folder that the filter accepts (all where it is null). */
  public static DirWatcher make(File dir, PathFilter pathFilter) {
    return new DirWatcher(dir, pathFilter, null, true);
  }

  /**
   * Watches the files of the folder that both filters accept (either may be null), in its
   * subfolders too where recursive.
   */
  public static DirWatcher make(File dir, PathFilter pathFilter, ResourceByteFilter byteFilter, boolean recursive) {
    return new DirWatcher(dir, pathFilter, byteFilter, recursive);
  }

  public synchronized boolean hasChanged() {
    Map<String, Long> now = scan();
    boolean changed = !now.equals(lastSeen);
    lastSeen = now;
    return changed;
  }

  public synchronized Set<String> getAddedOrChangedPaths() {
    Map<String, Long> now = scan();
    Set<String> paths = new HashSet<String>();
    for (Map.Entry<String, Long> e : now.entrySet()) {
      if (!e.getValue().equals(lastSeen.get(e.getKey())))
        paths.add(e.getKey());
    }
    lastSeen = now;
    return paths;
  }

  public synchronized Set<String> getPaths() {
    return new HashSet<String>(lastSeen.keySet());
  }

  private Map<String, Long> scan() {
    Map<String, Long> files = new HashMap<String, Long>();
    scan(dir, "", files);
    return files;
  }

  private void scan(File folder, String prefix, Map<String, Long> files) {
    File[] children = folder == null ? null : folder.listFiles();
    if (children == null)
      return;
    for (File child : children) {
      String path = prefix + child.getName();
      if (child.isDirectory()) {
        if (recursive)
          scan(child, path + "/", files);
      }
      else if ((pathFilter == null || pathFilter.accept(path)) && acceptsBytes(path, child)) {
        files.put(path, child.lastModified());
      }
    }
  }

  private boolean acceptsBytes(String path, File file) {
    if (byteFilter == null)
      return true;
    // a file accepted at the last check and unchanged since is not read again
    Long seen = lastSeen == null ? null : lastSeen.get(path);
    if (seen != null && seen.longValue() == file.lastModified())
      return true;
    try {
      return byteFilter.accept(path, Files.readAllBytes(file.toPath()));
    }
    catch (IOException e) {
      return false;
    }
  }
}
