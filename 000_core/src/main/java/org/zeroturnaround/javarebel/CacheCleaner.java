package org.zeroturnaround.javarebel;

/**
 * Holds a cache that goes stale when classes change; added through
 * {@link Integration#addCacheCleaner}, it is cleared after each class reload.
 */
public interface CacheCleaner {

  void jrClearCache();
}
