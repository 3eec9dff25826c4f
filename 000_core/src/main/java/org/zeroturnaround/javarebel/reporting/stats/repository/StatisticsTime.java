package org.zeroturnaround.javarebel.reporting.stats.repository;

/**
 * The clock of the statistics: day ids are days since the epoch in the local calendar.
 */
public interface StatisticsTime {

  long getCurrentTimestamp();

  long getCurrentDayId();

  long getDayIdFromUTCTime(long time);

  long getUTCTimeFromDayId(long dayId);
}
