package org.zeroturnaround.javarebel.watcher;

/**
 * Chooses the files a {@link DirWatcher} watches, by their path and content.
 */
public interface ResourceByteFilter {

  boolean accept(String path, byte[] bytes);
}
