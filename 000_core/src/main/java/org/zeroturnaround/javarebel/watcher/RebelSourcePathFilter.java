package org.zeroturnaround.javarebel.watcher;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * Accepts the paths that belong to a source of the developer's project.
 */
public class RebelSourcePathFilter implements PathFilter {

  private final RebelSource source;

  public RebelSourcePathFilter(RebelSource source) {
    this.source = source;
  }

  public boolean accept(String path) {
    return source.acceptPath(path);
  }
}
