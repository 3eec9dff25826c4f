package org.zeroturnaround.javarebel.watcher;

/**
 * Chooses the files a {@link DirWatcher} watches, by their path relative to the watched folder.
 */
public interface PathFilter {

  boolean accept(String path);
}
