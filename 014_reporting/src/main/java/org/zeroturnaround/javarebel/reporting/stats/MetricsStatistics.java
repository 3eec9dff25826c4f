/*
 * Defines how usage statistics are recorded and read back. The write methods take events such as
 * startups, reloads, remote syncs and heartbeats. The get methods return counts over recent days,
 * all-time totals, timestamps and per-day records. Daily describes one recorded day, and its
 * getStat picks one counter by a DailyStatType constant.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface MetricsStatistics
{
  /**
   * Enumeration of the per-day counters that Daily.getStat accepts. The private constructor allows
   * only the five constants, so they can be compared by reference, and toString gives the
   * constant's name.
   */
  public final static class DailyStatType {
    private final String name;
    public final static DailyStatType STARTUP = new DailyStatType("STARTUP");
    public final static DailyStatType RELOAD = new DailyStatType("RELOAD");
    public final static DailyStatType RELOADABLE_CLASSES = new DailyStatType("RELOADABLE_CLASSES");
    public final static DailyStatType MAX_HEAP_SIZE = new DailyStatType("MAX_HEAP_SIZE");
    public final static DailyStatType MAX_MEMORY_USED = new DailyStatType("MAX_MEMORY_USED");
    private DailyStatType(String name)
    {
      this.name = name;
    }
    public String toString()
    {
      return this.name;
    }
  }

  public interface Daily
  {
    int getStat(DailyStatType type);

    Map<String, String> getProperties();

    String getDate();

    int getStartupCount();

    String getDevelopmentPattern();

    int getAverageTimeByDeploy();

    int getAverageTimeByStart();

    int getAverageTimeSavedByDeploy();

    int getAverageTimeSavedByStart();
  }

  float getRedeployLengthInSeconds();

  int getRedeployCountLast30Days();

  int getRedeployCountLast365Days();

  int getRemoteSyncCountLast30Days();

  int getRemoteSyncCountLast365Days();

  void writeStartup(boolean legacy);

  long getLastRedeployTime();

  int getHistoryLengthInDays();

  long getFirstSavedRedeploy();

  int getTurnaroundTime();

  long getTotalRedeployCount(long timestamp);

  long getTotalRemoteSyncCount(long oldestTimestamp);

  long getRedeployCountThisHeartbeatInterval();

  void writeHeartbeat();

  void writeReload(String[] sources, boolean isGriffin);

  void writeRemoteSync();

  void updateAppInfo();

  void clearUsedContainers();

  String[][] getUsedContainers();

  public long getTimeToReadRedeployStats();

  public List<Daily> getDailyStatistics(Date since, Date until);

  void initStatsListeners();
}
