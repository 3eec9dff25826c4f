package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.ConfigurationFactory;

/**
 * Lets a check run at most once in each interval: {@link #shouldThrottle()} says whether the last
 * run was too recent.
 */
public class ReRunThrottler {

  private final long interval;
  private long lastRun;

  /** Throttles to the check interval of the configuration. */
  public ReRunThrottler() {
    this(ConfigurationFactory.getInstance().getCheckInterval());
  }

  public ReRunThrottler(long intervalMillis) {
    this.interval = intervalMillis;
  }

  /** @return true where the last run was less than the interval ago; else records a run now. */
  public synchronized boolean shouldThrottle() {
    long now = System.currentTimeMillis();
    if (lastRun != 0 && now - lastRun < interval)
      return true;
    lastRun = now;
    return false;
  }
}
