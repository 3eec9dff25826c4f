/*
 * Keeps usage statistics for one file in memory as two snapshots: stats, the state last read from
 * or written to disk, and changedStats, the working copy that every getter and setter uses. Day
 * reads fall back from changedStats to stats, and the first write to a day copies it into
 * changedStats. commit locks the file and rereads it if it is non-empty. It then merges the local
 * changes onto whatever another process wrote, rewrites the file and starts a fresh changedStats
 * seeded with the committed common data. Accessors that touch the snapshots are synchronized on
 * the instance.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

public class StatisticsRepositoryImpl implements StatisticsRepository {

  private static final Logger log = LoggerFactory.getLogger("Core-Stat");

  /**
   * Used only when loading; commit passes 0 instead, so it gives up after at most one 50 ms wait.
   */
  private static final long LOCK_TIMEOUT_MS = 1000;

  /**
   * Snapshot matching the file as last read or written; merge uses it as the base for computing
   * local deltas.
   */
  private StatsHolder stats;

  private File file;
  /**
   * Working copy: commonData is a full copy, while dayTable holds only days touched since the last
   * commit.
   */
  private StatsHolder changedStats;
  /**
   * Milliseconds spent in parse; stays zero when the file did not exist at construction.
   */
  private long loadTime;

  public StatisticsRepositoryImpl(File file) {
    this.file = file;
    if (file.exists()) {
      // A read or parse failure here surfaces as a RuntimeException from the constructor.
      stats = parse(file);
    } else {
      stats = initEmptyStats();
    }
    changedStats = initEmptyStats();
    // Starting changedStats equal to stats makes every counter delta (local minus base) zero until
    // something is changed.
    System.arraycopy(stats.commonData, 0, changedStats.commonData, 0, changedStats.commonData.length);
  }
  
  /**
   * Zeroed common fields and empty tables; used both for a missing file and to reset changedStats
   * after each commit.
   */
  private StatsHolder initEmptyStats() {
    StatsHolder stats = new StatsHolder();
    stats.commonData = new long[CommonFieldId.values().length];
    stats.stringTable = new String[0];
    stats.propertiesTable = new int[0][];
    stats.dayTable = new HashMap<Integer, DayHolder>();
    return stats;
  }
  
  private StatsHolder parse(File file) {
    long startNanos = System.nanoTime();
    RandomAccessFile raf = null;
    try {
      // Opened read-write because the exclusive tryLock in blockingLock needs a writable channel;
      // the lock is released when raf is closed in finally.
      raf = new RandomAccessFile(file, "rw");
      FileChannel channel = raf.getChannel();
      blockingLock(channel, LOCK_TIMEOUT_MS);
      return new StatsReader().read(channel);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      close(raf);
      // Set in finally, so the time is recorded and logged even when parsing fails.
      loadTime = (System.nanoTime() - startNanos) / 1000000L;
      log.info("Statistics initialized in {} ms", loadTime);
    }
  }

  /**
   * Polls tryLock every 50 ms, since tryLock returns null while another process holds the lock.
   * The lock object is not kept; closing the channel releases it. After an interrupt the flag is
   * restored and polling continues until the timeout.
   */
  private void blockingLock(FileChannel channel, long timeout) throws IOException {
    long start = System.currentTimeMillis();
    while (channel.tryLock() == null) {
      if (System.currentTimeMillis() - start > timeout) {
        throw new StatsFileLockedException("Unable to lock file");
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException ignore) {
        log.info("Waiting on lock for stats file interrupted");
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public synchronized long getCommonField(CommonFieldId fieldId) {
    return changedStats.commonData[fieldId.index];
  }

  @Override
  public synchronized void setCommonField(CommonFieldId fieldId, long value) {
    changedStats.commonData[fieldId.index] = value;
  }

  @Override
  public synchronized void incrementCommonField(CommonFieldId fieldId, long value) {
    // Read-modify-write runs under the instance lock; the nested synchronized calls reenter the
    // same monitor.
    setCommonField(fieldId, getCommonField(fieldId) + value);
  }

  @Override
  public synchronized long getDailyField(long daysSinceEpoch, DailyFieldId fieldId) {
    // -1 lets callers tell an absent day from a stored zero.
    return getDailyField(daysSinceEpoch, fieldId, -1);
  }

  @Override
  public synchronized long getDailyField(long daysSinceEpoch, DailyFieldId fieldId,
      long defaultValue) {
    DayHolder dayHolder = getDayHolderForRead(daysSinceEpoch);
    if (dayHolder == null) {
      return defaultValue;
    }
    return dayHolder.fieldData[fieldId.index];
  }

  @Override
  public synchronized void setDailyField(long daysSinceEpoch, DailyFieldId fieldId,
      long value) {
    DayHolder dayHolder = getDayHolderForWrite(daysSinceEpoch);
    dayHolder.fieldData[fieldId.index] = value;
  }

  @Override
  public synchronized void incrementDailyField(long daysSinceEpoch, DailyFieldId fieldId,
      long value) {
    // Default 0 means the first increment on an absent day stores just the increment, e.g. adding
    // 3 stores 3.
    setDailyField(daysSinceEpoch, fieldId, getDailyField(daysSinceEpoch, fieldId, 0) + value);
  }

  @Override
  public synchronized Map<String, String> getDailyProperties(long daysSinceEpoch) {
    // Goes through the write path, so the returned map belongs to the changedStats day and caller
    // edits are included in the next commit.
    DayHolder dayHolder = getDayHolderForWrite(daysSinceEpoch);
    dayHolder.initProperties(this.stats);
    return dayHolder.properties;
  }

  @Override
  public synchronized void setDailyProperties(long daysSinceEpoch, Map<String, String> properties) {
    DayHolder dayHolder = getDayHolderForWrite(daysSinceEpoch);
    dayHolder.properties = properties;
  }
  
  @Override
  public synchronized boolean isDailyInfoExists(long dayId) {
    return getDayHolderForRead(dayId) != null;
  }
  
  /**
   * Does not copy: the returned holder may be the committed one, so callers must not modify it.
   */
  private DayHolder getDayHolderForRead(long daysSinceEpoch) {
    DayHolder result = changedStats.dayTable.get((int) daysSinceEpoch);
    if (result == null) {
      result = stats.dayTable.get((int) daysSinceEpoch);
    }
    return result;
  }
  
  /**
   * Copy-on-first-write: field values are copied from the committed day, but the properties map is
   * shared with it, not copied.
   */
  private DayHolder getDayHolderForWrite(long daysSinceEpoch) {
    DayHolder dayHolder = changedStats.dayTable.get((int) daysSinceEpoch);
    if (dayHolder == null) {
      dayHolder = new DayHolder((int)daysSinceEpoch);
      DayHolder original = stats.dayTable.get((int) daysSinceEpoch);
      if (original != null) {
        System.arraycopy(original.fieldData, 0, dayHolder.fieldData, 0, dayHolder.fieldData.length);
        original.initProperties(stats);
        dayHolder.properties = original.properties;
      }
      changedStats.dayTable.put(dayHolder.id, dayHolder);
    }
    return dayHolder;
  }

  @Override
  public synchronized boolean commit() {
    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(file, "rw");
      FileChannel channel = raf.getChannel();
      blockingLock(channel, 0L);
      StatsHolder newStats = this.stats;
      // A non-empty file may hold another process's writes made after our load, so it is reread
      // and local changes are merged onto it. An empty file takes the local state as is.
      if (channel.size() > 0) {
        newStats = new StatsReader().read(channel);
        merge(this.stats, this.changedStats, newStats);
      } else {
        for (DayHolder holder : changedStats.dayTable.values()) {
          this.stats.dayTable.put(holder.id, holder);
        }
        // stats now shares this array with changedStats until the reset below.
        this.stats.commonData = this.changedStats.commonData;
      }
      channel.position(0);
      new StatsWriter().write(channel, newStats);
      // Truncating after writing from position 0 drops leftover bytes when the new content is
      // shorter than the old.
      channel.truncate(channel.position());
      channel.force(false);
      this.stats = newStats;
      // Resetting after stats is replaced makes the next commit's deltas relative to what was just
      // written.
      changedStats = initEmptyStats();
      System.arraycopy(stats.commonData, 0, changedStats.commonData, 0, changedStats.commonData.length);
      return true;
    } catch (StatsFileLockedException e) {
      log.warn("Failed to commit statistics, file locked by another process");
    } catch (Exception e) {
      log.error("failed to persist statistics", e);
    } finally {
      close(raf);
    }
    return false;
  }

  @Override
  public long getLoadTimeInMillis() {
    return loadTime;
  }

  private void close(RandomAccessFile raf) {
    try {
      if (raf != null) {
        raf.close();
      }
    } catch (IOException e) {
      log.error("Failed to close " + raf, e);
    }
  }

  /**
   * Three-way merge into other: base is the snapshot local started from, and other is the file's
   * current content. Counters add local's delta, maxima take the larger value and the first
   * timestamp takes the smaller non-zero value. Common fields not listed keep other's values. Days
   * missing from other are taken whole, and local properties overwrite other's entries with the
   * same key.
   */
  private void merge(StatsHolder base, StatsHolder local, StatsHolder other) {
    mergeMaximum(base.commonData, local.commonData, other.commonData, CommonFieldId.LAST_REDEPLOY_TIMESTAMP.index);
    mergeMinimum(base.commonData, local.commonData, other.commonData, CommonFieldId.FIRST_REDEPLOY_TIMESTAMP.index);
    mergeMaximum(base.commonData, local.commonData, other.commonData, CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT.index);
    mergeCounter(base.commonData, local.commonData, other.commonData, CommonFieldId.TOTAL_RELOAD_COUNT.index);
    mergeCounter(base.commonData, local.commonData, other.commonData, CommonFieldId.TOTAL_RESYNC_COUNT.index);
    for (DayHolder localDay : local.dayTable.values()) {
      DayHolder otherDay = other.dayTable.get(localDay.id);
      if (otherDay == null) {
        other.dayTable.put(localDay.id, localDay);
      } else {
        DayHolder baseDay = base.dayTable.get(localDay.id);
        long[] localFieldData = localDay.fieldData;
        long[] otherFieldData = otherDay.fieldData;
        long[] baseFieldData;
        if (baseDay != null) {
          baseFieldData = baseDay.fieldData;
        } else {
          // With no base day, all local values count as new, e.g. local 5 and other 7 give 12.
          baseFieldData = new long[localFieldData.length];
        }
        mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.STARTUP_COUNT.index);
        mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.RELOAD_COUNT.index);
        mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.REMOTE_SYNC_COUNT.index);
        mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.TRACKED_RELOAD_COUNT.index);
        mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.DEPLOY_COUNT.index);
        mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.TOTAL_DEPLOY_TIME.index);
        mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.RELOADABLE_CLASSES_COUNT.index);
        mergeMaximum(baseFieldData, localFieldData, otherFieldData, DailyFieldId.MAX_HEAP_SIZE.index);
        mergeMaximum(baseFieldData, localFieldData, otherFieldData, DailyFieldId.MAX_MEMORY_USED.index);
        mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.TOTAL_STARTUP_TIME.index);
        mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.TRACKED_STARTUP_COUNT.index);

        otherDay.initProperties(other);
        localDay.initProperties(local);
        for (Map.Entry<String, String> e : localDay.properties.entrySet()) {
          otherDay.properties.put(e.getKey(), e.getValue());
        }
      }
    }
  }

  /**
   * Example: base 10, local 14, other 12 gives other 16.
   */
  private void mergeCounter(long[] base, long[] local, long[] other, int offset) {
    other[offset] += (local[offset] - base[offset]);
  }

  private void mergeMaximum(long[] base, long[] local, long[] other, int offset) {
    other[offset] = Math.max(other[offset], local[offset]);
  }

  /**
   * Zero means unset: local 0 leaves other as is, other 0 takes local, else the smaller wins, e.g.
   * 500 and 300 give 300.
   */
  private void mergeMinimum(long[] base, long[] local, long[] other, int offset) {
    long localValue = local[offset];
    long otherValue = other[offset];
    if (localValue != 0) {
      if (otherValue == 0) {
        other[offset] = localValue;
      } else {
        other[offset] = Math.min(otherValue, localValue);
      }
    }
  }
  
	/**
	 * Common fields come from the working copy. Days are listed from stats keys only, but their
	 * values are read through the working copy, so uncommitted edits to those days show.
	 */
	public synchronized String toHumanReadableString() {
		StringBuilder sb =  new StringBuilder();
		sb.append(file.getAbsolutePath()).append(" (size: ").append(file.length()).append(" bytes) : {\n");
		for(CommonFieldId commonFieldId : CommonFieldId.values()) {
			sb.append("  ")
				.append(commonFieldId.toString()).append(" : ").append(getCommonField(commonFieldId))
				.append(",\n");
		}
		sb.append("  DAYS: [\n");
		List<Integer> dayIds = new ArrayList<Integer>(stats.dayTable.keySet());
		Collections.sort(dayIds);
		for(Integer id : dayIds) {
			sb.append("    {\n")
				.append("      ID : ").append(id).append(",\n");
			for(DailyFieldId dayFieldId : DailyFieldId.values()) {
				sb.append("      ")
					.append(dayFieldId.toString()).append(" : ").append(getDailyField(id, dayFieldId, 0))
					.append(",\n");
			}
			sb.append("      PROPERTIES : {\n");
			DayHolder dayHolder = getDayHolderForRead(id);
			dayHolder.initProperties(this.stats);
			for(Map.Entry<String, String> property : dayHolder.properties.entrySet()) {
				sb.append("        ")
					.append(property.getKey()).append(" : ").append(property.getValue())
					.append(",\n");
			}
			sb.append("      }\n");
			sb.append("    },\n");
		}
		sb.append("  }\n");
		sb.append("}");
		return sb.toString();
	}

	@Override
	public String toString() {
		return toHumanReadableString();
	}
  
}
