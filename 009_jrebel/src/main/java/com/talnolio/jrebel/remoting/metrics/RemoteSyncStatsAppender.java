/*
 * Queues one increase of the sync count in the metrics statistics provider on the shared
 * scheduler's executor. A single eagerly created instance does this.
 */
package com.talnolio.jrebel.remoting.metrics;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class RemoteSyncStatsAppender {

  private static final RemoteSyncStatsAppender instance = new RemoteSyncStatsAppender();

  RemoteSyncStatsAppender(){
  }

  public void saveSync() {
    // The method reference calls MetricsStatisticsProvider.getInstance() now, on the caller's
    // thread, and only increaseSyncCount runs later on the executor.
    SharedScheduler.getExecutor().execute(MetricsStatisticsProvider.getInstance()::increaseSyncCount);
  }

  public static RemoteSyncStatsAppender getInstance() {
    return instance;
  }
}
