package org.zeroturnaround.jrebel.grails2;

/**
 * Added to the Grails directory watchers by DirectoryWatcherCBP and PollingDirectoryWatcherCBP:
 * scans the watched files once, on the caller's thread, instead of in the watcher's own loop.
 */
public interface JrPollingDirectoryWatcher {
  void checkForChanges();
}
