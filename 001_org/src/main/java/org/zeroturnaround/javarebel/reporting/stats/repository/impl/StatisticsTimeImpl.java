/*
 * Converts between millisecond timestamps and day ids counted in a fixed time zone, by shifting
 * UTC time by the zone's offset and dividing by a day's length.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.TimeZone;

import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsTime;

public class StatisticsTimeImpl implements StatisticsTime {

  private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

  private final TimeZone tz;

  public StatisticsTimeImpl(TimeZone tz) {
    this.tz = tz;
  }

  public StatisticsTimeImpl() {
    this(TimeZone.getDefault());
  }

  @Override
  public long getCurrentTimestamp() {
    return System.currentTimeMillis();
  }

  @Override
  public long getCurrentDayId() {
    long now = System.currentTimeMillis();
    // Example: at UTC+2, 23:00 UTC on day N is 01:00 local and gives N+1.
    return (now + tz.getOffset(now)) / MILLIS_PER_DAY;
  }
  
  @Override
  public long getDayIdFromUTCTime(long time) {
    return (time + tz.getOffset(time)) / MILLIS_PER_DAY;
  }
  
  @Override
  public long getUTCTimeFromDayId(long dayId) {
    long time = dayId * MILLIS_PER_DAY;
    // Returns one second after local midnight of the day, using the zone offset at the UTC
    // midnight of that day number.
    return time - tz.getOffset(time) + 1000L; // 00:00:01
  }

}
