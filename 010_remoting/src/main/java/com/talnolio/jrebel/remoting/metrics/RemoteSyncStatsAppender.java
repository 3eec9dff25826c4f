/*
 * Moves remote-sync writes onto one daemon thread so callers return at once; the writes run one at
 * a time, in the order they were submitted.
 */
package com.talnolio.jrebel.remoting.metrics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;

public class RemoteSyncStatsAppender {

  private static final RemoteSyncStatsAppender instance = new RemoteSyncStatsAppender();

  private final ExecutorService executor = Executors
      .newSingleThreadExecutor(new BasicThreadFactory.Builder().namingPattern("rebel-remote-stats-appender-%d").daemon(true)
          .build());

  RemoteSyncStatsAppender() {}

  /**
   * This is async method.
   */
  public void saveSync() {
    // The returned Future is discarded, so an exception thrown by writeRemoteSync is held in it
    // and never surfaces to the caller.
    executor.submit(() -> MetricsStatisticsProvider.getInstance().writeRemoteSync());
  }

  public static RemoteSyncStatsAppender getInstance() {
    return instance;
  }
}
