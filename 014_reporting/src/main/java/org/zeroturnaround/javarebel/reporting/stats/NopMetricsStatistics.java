/*
 * Implements the statistics contract as a no-op. Every write method does nothing, and every read
 * method returns zero, an empty container array or the shared empty daily list, so callers can use
 * it where no statistics are kept.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NopMetricsStatistics
implements MetricsStatistics
{
  /**
   * Built once and unmodifiable, so every getDailyStatistics call returns this same list and no
   * caller can add to it.
   */
  private final List<Daily> empty = Collections.unmodifiableList(new ArrayList<MetricsStatistics.Daily>());

  public float getRedeployLengthInSeconds()
  {
    return 0.0F;
  }

  public int getRedeployCountLast30Days()
  {
    return 0;
  }

  public int getRedeployCountLast365Days()
  {
    return 0;
  }

  public void writeStartup(boolean legacy)
  {
  }

  public long getLastRedeployTime()
  {
    return 0L;
  }

  public int getHistoryLengthInDays() {
    return 0;
  }

  public long getFirstSavedRedeploy() {
    return 0L;
  }

  public int getTurnaroundTime() {
    return 0;
  }

 public long getTotalRedeployCount(long oldestTimestamp)
  {
    return 0L;
  }

  public long getRedeployCountThisHeartbeatInterval()
  {
    return 0L;
  }

  public void writeHeartbeat()
  {
  }

  public void writeReload(String[] sources, boolean isGriffin)
  {
  }

  public void writeRemoteSync()
  {
  }

  public void updateAppInfo()
  {
  }

  public void clearUsedContainers()
  {
  }

  /**
   * A new zero-length outer array on each call, meaning no container rows.
   */
  public String[][] getUsedContainers() {
    return new String[0][];
  }

  public long getTimeToReadRedeployStats() {
    return 0L;
  }

  public List<MetricsStatistics.Daily> getDailyStatistics(Date sinceDate, Date untilDate)
  {
    return this.empty;
  }

  public void initStatsListeners() {
  }

  public int getRemoteSyncCountLast30Days() {
    return 0;
  }

  public int getRemoteSyncCountLast365Days() {
    return 0;
  }

  public long getTotalRemoteSyncCount(long oldestTimestamp)
  {
    return 0L;
  }
}
