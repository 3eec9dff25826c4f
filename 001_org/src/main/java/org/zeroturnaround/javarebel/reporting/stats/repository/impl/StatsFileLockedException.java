package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.IOException;

/**
 * Another process holds the statistics file's lock.
 */
class StatsFileLockedException extends IOException {

  StatsFileLockedException(String message) {
    super(message);
  }
}
