package org.zeroturnaround.javarebel.watcher;

/**
 * Accepts a path that every one of its filters accepts.
 */
public class MultiPathFilter implements PathFilter {

  private final PathFilter[] filters;

  private MultiPathFilter(PathFilter[] filters) {
    this.filters = filters;
  }

  public static PathFilter make(PathFilter... filters) {
    return new MultiPathFilter(filters.clone());
  }

  public boolean accept(String path) {
    for (PathFilter filter : filters) {
      if (filter != null && !filter.accept(path))
        return false;
    }
    return true;
  }
}
