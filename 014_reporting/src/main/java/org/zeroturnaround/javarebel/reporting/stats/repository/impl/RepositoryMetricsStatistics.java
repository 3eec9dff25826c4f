/*
 * Keeps development-usage statistics in a StatisticsRepository, split into common counters and
 * per-day fields keyed by a day id from StatisticsTime. The write methods increment or set those
 * fields and each commits the repository through flush. The read methods sum daily fields over
 * ranges of days or read common fields directly. initStatsListeners must be called to attach
 * listeners to the StatisticsCollector; they record server startups, module deploys, properties
 * and app-size data into the same repository and into the in-memory moduleInfos map. DailyImpl
 * reads one stored day back and derives averages from it.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.stats.DebuggerStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainerManager;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsTime;

public class RepositoryMetricsStatistics
implements MetricsStatistics
{
  private static final Logger log = LoggerFactory.getLogger("Core-Stat");

  private static final String DATE_FORMAT = "yyyy-MM-dd";
  private final StatisticsRepository repository;
  /**
   * Per-module load and reload tallies held only in memory, keyed by module or source name. The
   * null key holds the server's own startups, which getDevelopmentPattern counts as restarts. The
   * map is guarded by this object's monitor in getModuleInfo and getDevelopmentPattern.
   */
  private final Map<String, ModuleInfo> moduleInfos = new HashMap<String, ModuleInfo>();
  private final UsedContainerManager usedContainerManager;
  private final Preferences prefs;
  /**
   * Held as a field, unlike the other listeners, because updateAppInfo forwards to it after
   * initStatsListeners has registered it.
   */
  private final AppSizeStatsListener appSizeStatsListener = new AppSizeStatsListener();
  private final StatisticsTime time;
  private final StatisticsCollector collector;

  public RepositoryMetricsStatistics(File dir, StatisticsRepository repository, StatisticsTime time)
  {
    // Takes the collector from StatisticsCollectorFactory; the other constructor lets a caller
    // supply one.
    this(dir, repository, StatisticsCollectorFactory.getInstance(), time);
  }

  public RepositoryMetricsStatistics(File dir, StatisticsRepository repository, StatisticsCollector collector, StatisticsTime time)
  {
    this.repository = repository;
    this.prefs = PreferencesFactory.getInstance(dir);

    this.collector = collector;
    this.usedContainerManager = new UsedContainerManager(this.prefs);
    this.time = time;
  }

  public float getRedeployLengthInSeconds()
  {
    return (float)RebelConf.turnaroundTime();
  }

  public int getRedeployCountLast30Days()
  {
    return getRedeployCountLastNDays(30);
  }

  public int getRedeployCountLast365Days()
  {
    return getRedeployCountLastNDays(365);
  }

  /**
   * Sums RELOAD_COUNT for today and the n-1 days before it, reading a missing day as 0. For n = 3
   * and today's id 100 it reads days 100, 99 and 98, and n = 0 gives 0. The sum is held in an int.
   */
  private int getRedeployCountLastNDays(int n) {
    int redeployCount = 0;
    long currentDay = this.time.getCurrentDayId();
    for (int i = 0; i < n; i++) {
      redeployCount = (int)(redeployCount + this.repository.getDailyField(currentDay - i, DailyFieldId.RELOAD_COUNT, 0L));
    }
    return redeployCount;
  }

  public int getRemoteSyncCountLast30Days()
  {
    return getRemoteSyncCountLastNDays(30);
  }

  public int getRemoteSyncCountLast365Days()
  {
    return getRemoteSyncCountLastNDays(365);
  }

  /**
   * Same day walk as getRedeployCountLastNDays, over REMOTE_SYNC_COUNT.
   */
  private int getRemoteSyncCountLastNDays(int n) {
    int remoteSyncCount = 0;
    long currentDay = this.time.getCurrentDayId();
    for (int i = 0; i < n; i++) {
      remoteSyncCount = (int)(remoteSyncCount + this.repository.getDailyField(currentDay - i, DailyFieldId.REMOTE_SYNC_COUNT, 0L));
    }
    return remoteSyncCount;
  }

  public void writeStartup(boolean legacy)
  {
    // Counts the startup for today. It then stores the JVM's maximum heap in megabytes, keeping
    // the larger of that and today's stored value, so the highest heap of the day survives: stored
    // 512 and current 256 keeps 512.
    this.repository.incrementDailyField(this.time.getCurrentDayId(), DailyFieldId.STARTUP_COUNT, 1L);

    long maxHeapSize = Runtime.getRuntime().maxMemory() / 1048576L;
    maxHeapSize = Math.max(maxHeapSize, this.repository.getDailyField(this.time.getCurrentDayId(), DailyFieldId.MAX_HEAP_SIZE, 0L));
    this.repository.setDailyField(this.time.getCurrentDayId(), DailyFieldId.MAX_HEAP_SIZE, maxHeapSize);

    flush();
  }

  public long getLastRedeployTime()
  {
    return this.repository.getCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP);
  }

  public int getHistoryLengthInDays()
  {
    // Rounds the span down to whole days and adds one, so both end days count: redeploys 36 hours
    // apart give 129600000 / 86400000 = 1, plus 1 = 2.
    long millisInDay = 86400000L;
    long lengthInMillis = getLastRedeployTime() - getFirstSavedRedeploy();
    return (int)(lengthInMillis / millisInDay) + 1;
  }

  public long getFirstSavedRedeploy()
  {
    return this.repository.getCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP);
  }

  public int getTurnaroundTime() {
    return RebelConf.turnaroundTime();
  }

  /**
   * Subtracts the reloads counted on the days after the requested one from the all-time total,
   * which leaves the reloads up to and including the day of oldestTimestamp. With today 100 and
   * the timestamp on day 97, skipNdays is 3 and days 100, 99 and 98 are taken off. A timestamp on
   * today or later skips nothing and returns the full total.
   */
  public long getTotalRedeployCount(long oldestTimestamp)
  {
    long currentDay = this.time.getCurrentDayId();
    long requestedDay = this.time.getDayIdFromUTCTime(oldestTimestamp);
    int skipNdays = (int)(currentDay - requestedDay);
    if (skipNdays < 0)
      skipNdays = 0;
    return this.repository.getCommonField(CommonFieldId.TOTAL_RELOAD_COUNT) - getRedeployCountLastNDays(skipNdays);
  }

  /**
   * Same calculation as getTotalRedeployCount, using the remote-sync total and the daily
   * remote-sync counts.
   */
  public long getTotalRemoteSyncCount(long oldestTimestamp)
  {
    long currentDay = this.time.getCurrentDayId();
    long requestedDay = this.time.getDayIdFromUTCTime(oldestTimestamp);
    int skipNdays = (int)(currentDay - requestedDay);
    if (skipNdays < 0)
      skipNdays = 0;
    return this.repository.getCommonField(CommonFieldId.TOTAL_RESYNC_COUNT) - getRemoteSyncCountLastNDays(skipNdays);
  }

  public long getRedeployCountThisHeartbeatInterval()
  {
    return this.repository.getCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT);
  }

  public void writeHeartbeat()
  {
    // Resets the counter that writeReload increments, so getRedeployCountThisHeartbeatInterval
    // counts only reloads made after this call.
    this.repository.setCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, 0L);
    flush();
  }

  public void writeReload(String[] sources, boolean isGriffin)
  {
    // A null sources array still counts the reload below, but it adds no module tallies and no
    // tracked reloads.
    if (sources != null) {
      for (String source : sources) {
        getModuleInfo(source).addReload();
      }
      // Adds one per source, so a reload of three sources adds 3 here and 1 to RELOAD_COUNT.
      this.repository.incrementDailyField(this.time.getCurrentDayId(), DailyFieldId.TRACKED_RELOAD_COUNT, sources.length);
    }
    this.repository.incrementDailyField(this.time.getCurrentDayId(), DailyFieldId.RELOAD_COUNT, 1L);
    this.repository.incrementCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, 1L);
    this.repository.incrementCommonField(CommonFieldId.TOTAL_RELOAD_COUNT, 1L);
    this.repository.setCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP, this.time.getCurrentTimestamp());

    // A zero first-redeploy timestamp is read as never set, so only the first reload after that
    // stores it; later reloads move only the last timestamp.
    long firstRedeploy = this.repository.getCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP);
    if (firstRedeploy == 0L) {
      this.repository.setCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP, this.time.getCurrentTimestamp());
    }
    flush();
  }

  public void writeRemoteSync()
  {
    // Both the all-time counter and today's counter go up, because getTotalRemoteSyncCount
    // subtracts recent daily counts from the total.
    this.repository.incrementCommonField(CommonFieldId.TOTAL_RESYNC_COUNT, 1L);
    this.repository.incrementDailyField(this.time.getCurrentDayId(), DailyFieldId.REMOTE_SYNC_COUNT, 1L);
    this.repository.setCommonField(CommonFieldId.LAST_REMOTE_SYNC_TIMESTAMP, this.time.getCurrentTimestamp());
    flush();
  }

  public void updateAppInfo()
  {
    this.appSizeStatsListener.updateAppInfo();
  }

  public void clearUsedContainers()
  {
    this.usedContainerManager.clearUsedContainers();
  }

  public String[][] getUsedContainers() {
    return this.usedContainerManager.getUsedContainers();
  }

  public long getTimeToReadRedeployStats()
  {
    return this.repository.getLoadTimeInMillis();
  }

  /**
   * Throws NullPointerException when either date is null. Days run from since's day up to but not
   * including until's day, so equal dates give an empty list, and days with no stored info are
   * left out.
   */
  public List<MetricsStatistics.Daily> getDailyStatistics(Date since, Date until)
  {
    if ((since == null) || (until == null)) {
      throw new NullPointerException();
    }
    long startDay = this.time.getDayIdFromUTCTime(since.getTime());
    long endDay = this.time.getDayIdFromUTCTime(until.getTime());

    List<MetricsStatistics.Daily> result = new ArrayList<MetricsStatistics.Daily>();
    for (long i = startDay; i < endDay; i += 1L) {
      if (this.repository.isDailyInfoExists(i)) {
        result.add(new DailyImpl(i));
      }
    }

    return result;
  }

  public void initStatsListeners()
  {
    // ServerStartedStatsListener takes its start time when it is built here, so server startup
    // durations are measured from this call.
    this.collector.addItemAddedListener(new PropertyStatsListener());
    this.collector.addItemAddedListener(new ServerStartedStatsListener());
    this.collector.addItemAddedListener(new ModuleDeployStatsListener());
    this.collector.addItemAddedListener(this.appSizeStatsListener);
    this.collector.addItemAddedListener(this.usedContainerManager.createListener());
    this.collector.addItemAddedListener(new DebuggerStatsListener(this.prefs));
    this.collector.addItemAddedListener(new SpringStatsListener(this.prefs));
    this.collector.addItemAddedListener(new JVMLanguageStatsListener(this.prefs));
  }

  /**
   * Returns the tally for the name, creating and storing an empty one on first use. It is
   * synchronized so that concurrent listeners and getDevelopmentPattern see a consistent map. A
   * null name is allowed, since HashMap accepts a null key.
   */
  private synchronized ModuleInfo getModuleInfo(String name)
  {
    ModuleInfo mo = this.moduleInfos.get(name);
    if (mo == null) {
      mo = new ModuleInfo();
      this.moduleInfos.put(name, mo);
    }
    return mo;
  }

  private void flush()
  {
    this.repository.commit();
  }

  /**
   * Builds a new formatter on each call, so no SimpleDateFormat instance is shared between
   * callers. It uses a fixed US locale rather than the default locale.
   */
  DateFormat getDateFormat()
  {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
  }

  private class ModuleDeployStatsListener
  implements StatisticsCollector.ItemAddedListener
  {
    private ModuleDeployStatsListener()
    {
    }

    public void itemAdded(String key, String value)
    {
      // The value is parsed as flag:duration. With "true:250" the flag sets hasRebelXml and the
      // duration is 250, and a duration of 0 or less is raised to 1. A value without a colon fails
      // with an index exception.
      String[] split = value.split(":");
      long deployDuration = Math.max(Long.parseLong(split[1]), 1L);
      long currentDay = RepositoryMetricsStatistics.this.time.getCurrentDayId();
      RepositoryMetricsStatistics.this.repository.incrementDailyField(currentDay, DailyFieldId.DEPLOY_COUNT, 1L);
      RepositoryMetricsStatistics.this.repository.incrementDailyField(currentDay, DailyFieldId.TOTAL_DEPLOY_TIME, deployDuration);
      // Colons in the key become underscores, so "app:web" is tallied as "app_web".
      ModuleInfo moduleInfo = RepositoryMetricsStatistics.this.getModuleInfo(key.replace(':', '_'));
      // The first deploy of a module seen in this JVM also counts as startup time; later deploys
      // of it count only as deploy time.
      if (moduleInfo.loadCount == 0) {
        RepositoryMetricsStatistics.this.repository.incrementDailyField(currentDay, DailyFieldId.TOTAL_STARTUP_TIME, deployDuration);
      }
      moduleInfo.addLoadtime("true".equals(split[0]), deployDuration);
      RepositoryMetricsStatistics.this.flush();
    }

    public String getType() {
      return "module";
    }
  }

  /**
   * In-memory tally for one module: total load milliseconds, load and reload counts, and the flag
   * from its latest load. toString renders, for example, "true 500 / 2 * 3".
   */
  static final class ModuleInfo {
    long loadTime = 0L;
    int loadCount = 0;
    int reloadCount = 0;
    boolean hasRebelXml = false;

    void addLoadtime(boolean hasRebelXml, long time) {
      this.loadTime += time;
      this.loadCount += 1;
      this.hasRebelXml = hasRebelXml;
    }

    void addReload() {
      this.reloadCount += 1;
    }

    int getAverageLoadTime()
    {
      // A module that was never loaded returns 0 rather than dividing by zero.
      if (this.loadCount == 0) {
        return 0;
      }
      return (int)this.loadTime / this.loadCount;
    }

    public String toString() {
      return this.hasRebelXml + " " + this.loadTime + " / " + this.loadCount + " * " + this.reloadCount;
    }
  }

  private class ServerStartedStatsListener
  implements StatisticsCollector.ItemAddedListener
  {
    /**
     * Taken when the listener is built in initStatsListeners; each server event records the time
     * elapsed since then.
     */
    private final long startupTime = System.currentTimeMillis();

    private ServerStartedStatsListener()
    {
    }

    public void itemAdded(String key, String value)
    {
      long startupDuration = System.currentTimeMillis() - this.startupTime;
      long currentDay = RepositoryMetricsStatistics.this.time.getCurrentDayId();
      // Counts as a tracked startup and adds to the same TOTAL_STARTUP_TIME as first module
      // deploys. The null-key tally feeds the restart count in getDevelopmentPattern.
      RepositoryMetricsStatistics.this.repository.incrementDailyField(currentDay, DailyFieldId.TRACKED_STARTUP_COUNT, 1L);
      RepositoryMetricsStatistics.this.repository.incrementDailyField(currentDay, DailyFieldId.TOTAL_STARTUP_TIME, startupDuration);
      RepositoryMetricsStatistics.this.getModuleInfo(null).addLoadtime(false, startupDuration);
      RepositoryMetricsStatistics.this.flush();
    }

    public String getType() {
      return "server";
    }
  }

  private class AppSizeStatsListener
  implements StatisticsCollector.ItemAddedListener
  {
    /**
     * One count per itemAdded call, along with the time of the latest call.
     */
    private long reloadableClasses;
    private long reloadableClassesTimestamp;
    private long lastAppSizeSavedTimestamp;
    private long startupTime = System.currentTimeMillis();

    private AppSizeStatsListener()
    {
    }

    public void itemAdded(String key, String value)
    {
      this.reloadableClasses += 1L;
      this.reloadableClassesTimestamp = System.currentTimeMillis();
    }

    void updateAppInfo() {
      long now = RepositoryMetricsStatistics.this.time.getCurrentTimestamp();
      long currentDay = RepositoryMetricsStatistics.this.time.getCurrentDayId();

      // Nothing is saved until five minutes (300000 ms) after the listener was created, or after
      // an earlier save has happened. startupTime comes from the system clock, while now comes
      // from StatisticsTime.
      if ((this.lastAppSizeSavedTimestamp > 0L) || (this.startupTime + 300000L < now)) {
        // Current total JVM heap in megabytes; it is stored only when it exceeds today's recorded
        // maximum.
        long maxMemoryUsedMb = (int)(Runtime.getRuntime().totalMemory() / 1048576L);
        long prevMemory = RepositoryMetricsStatistics.this.repository.getDailyField(currentDay, DailyFieldId.MAX_MEMORY_USED);

        boolean changedStats = false;
        if (maxMemoryUsedMb > prevMemory) {
          RepositoryMetricsStatistics.this.repository.setDailyField(currentDay, DailyFieldId.MAX_MEMORY_USED, maxMemoryUsedMb);
          changedStats = true;
          RepositoryMetricsStatistics.log.trace("MetricsStatistics::updateAppInfo persisting stats due to change in maxMemoryUsedMb");
        }

        // The class count is saved only if no new class event arrived since the previous save. It
        // is therefore skipped on the first save and stored on a later one once the count has
        // stopped growing, and it only replaces a smaller stored value.
        if (this.reloadableClassesTimestamp < this.lastAppSizeSavedTimestamp) {
          long prevReloadableClasses = RepositoryMetricsStatistics.this.repository.getDailyField(currentDay, DailyFieldId.RELOADABLE_CLASSES_COUNT);
          if (this.reloadableClasses > prevReloadableClasses) {
            RepositoryMetricsStatistics.this.repository.setDailyField(currentDay, DailyFieldId.RELOADABLE_CLASSES_COUNT, this.reloadableClasses);
            changedStats = true;
            RepositoryMetricsStatistics.log.trace("MetricsStatistics::updateAppInfo persisting stats due to change in # of reloadableClasses");
          }
        }

        // Recorded even when nothing changed. This opens the gate above for later calls and sets
        // the point new class events are compared against; the repository is committed only when
        // something changed.
        this.lastAppSizeSavedTimestamp = now;
        if (changedStats)
          RepositoryMetricsStatistics.this.flush();
      }
    }

    public String getType()
    {
      return "app-size";
    }
  }

  private class PropertyStatsListener
  implements StatisticsCollector.ItemAddedListener
  {
    private PropertyStatsListener()
    {
    }

    public void itemAdded(String key, String value)
    {
      // Colons in key and value become underscores. The entry is written into today's property map
      // from the repository and committed only when the key is new or its value differs, so
      // repeated identical events cause no commit.
      key = key.replace(':', '_');
      value = value.replace(':', '_');
      Map<String, String> dailyProperties = RepositoryMetricsStatistics.this.repository.getDailyProperties(RepositoryMetricsStatistics.this.time.getCurrentDayId());
      String existingValue = dailyProperties.get(key);
      if (existingValue == null) {
        dailyProperties.put(key, value);
        RepositoryMetricsStatistics.this.flush();
      } else if (!value.equals(existingValue)) {
        dailyProperties.put(key, value);
        RepositoryMetricsStatistics.this.flush();
      }
    }

    public String getType()
    {
      return "property";
    }
  }

  private class DailyImpl
  implements MetricsStatistics.Daily
  {
    private final long dayId;

    DailyImpl(long daysSinceEpoch)
    {
      this.dayId = daysSinceEpoch;
    }

    /**
     * Maps each DailyStatType constant to its daily field; any other value, including null,
     * throws.
     */
    public int getStat(MetricsStatistics.DailyStatType dailyStatType) {
      if (dailyStatType == MetricsStatistics.DailyStatType.STARTUP)
        return getStat(DailyFieldId.STARTUP_COUNT);
      if (dailyStatType == MetricsStatistics.DailyStatType.RELOAD)
        return getStat(DailyFieldId.RELOAD_COUNT);
      if (dailyStatType == MetricsStatistics.DailyStatType.RELOADABLE_CLASSES)
        return getStat(DailyFieldId.RELOADABLE_CLASSES_COUNT);
      if (dailyStatType == MetricsStatistics.DailyStatType.MAX_HEAP_SIZE)
        return getStat(DailyFieldId.MAX_HEAP_SIZE);
      if (dailyStatType == MetricsStatistics.DailyStatType.MAX_MEMORY_USED) {
        return getStat(DailyFieldId.MAX_MEMORY_USED);
      }
      throw new RuntimeException("Unknown DailyStatType constant: " + dailyStatType);
    }

    private int getStat(DailyFieldId field)
    {
      // A missing field reads as 0, and the long is cast to int.
      return (int)RepositoryMetricsStatistics.this.repository.getDailyField(this.dayId, field, 0L);
    }

    public Map<String, String> getProperties() {
      return RepositoryMetricsStatistics.this.repository.getDailyProperties(this.dayId);
    }

    public String getDate() {
      // Converts the day id back to a UTC timestamp and formats it as yyyy-MM-dd.
      return RepositoryMetricsStatistics.this.getDateFormat().format(new Date(RepositoryMetricsStatistics.this.time.getUTCTimeFromDayId(this.dayId)));
    }

    public int getStartupCount() {
      return getStat(DailyFieldId.STARTUP_COUNT);
    }

    /**
     * Uses the in-memory moduleInfos of this JVM rather than the day's stored data, so every Daily
     * gives the same answer. It compares the server restart count (the null key) with the highest
     * load count of any single module. A tie, including all zeros, gives "restarting", while 2
     * restarts against a module loaded 5 times gives "redeploying". It locks the outer object, as
     * getModuleInfo does, so the map does not change during iteration.
     */
    public String getDevelopmentPattern() {
      synchronized (RepositoryMetricsStatistics.this) {
      Iterator<Map.Entry<String, ModuleInfo>> it = RepositoryMetricsStatistics.this.moduleInfos.entrySet().iterator();

      int maxDeploy = 0;
      int numRestart = 0;
      while (it.hasNext()) {
        Map.Entry<String, ModuleInfo> pair = it.next();

        if (pair.getKey() == null) {
          numRestart = pair.getValue().loadCount;
        }
        else if (pair.getValue().loadCount > maxDeploy) {
          maxDeploy = pair.getValue().loadCount;
        }

      }

      return numRestart >= maxDeploy ? "restarting" : "redeploying";
      }
    }

    public int getAverageTimeByDeploy() {
      long deployTime = getStat(DailyFieldId.TOTAL_DEPLOY_TIME);
      int deployCount = getStat(DailyFieldId.DEPLOY_COUNT);
      return getAverageCeilValueInSeconds(deployTime, deployCount);
    }

    public int getAverageTimeByStart() {
      long startupTime = getStat(DailyFieldId.TOTAL_STARTUP_TIME);
      int startupCount = getStat(DailyFieldId.TRACKED_STARTUP_COUNT);
      return getAverageCeilValueInSeconds(startupTime, startupCount);
    }

    /**
     * Averages milliseconds per event and rounds up to whole seconds, returning 0 when nothing was
     * counted: 2500 ms over 2 events is 1.25 s, reported as 2.
     */
    private int getAverageCeilValueInSeconds(long millis, int count) {
      if (count == 0) {
        return 0;
      }
      return (int)Math.ceil((double)millis / count / 1000.0D);
    }

    /**
     * Average deploy time in seconds multiplied by the day's reload count;
     * getAverageTimeSavedByStart does the same with the average startup time.
     */
    public int getAverageTimeSavedByDeploy() {
      return getAverageTimeByDeploy() * getStat(DailyFieldId.RELOAD_COUNT);
    }

    public int getAverageTimeSavedByStart() {
      return getAverageTimeByStart() * getStat(DailyFieldId.RELOAD_COUNT);
    }
  }
}
