package org.zeroturnaround.jrebel.client.stats;

import java.util.concurrent.TimeUnit;

/**
 * An amount of time, e.g. {@code TimeAmount.minutes(3).toMilliseconds()} is 180000.
 */
public final class TimeAmount {
  private final long milliseconds;

  private TimeAmount(long milliseconds) {
    this.milliseconds = milliseconds;
  }

  public static TimeAmount minutes(long minutes) {
    return new TimeAmount(TimeUnit.MINUTES.toMillis(minutes));
  }

  public static TimeAmount hours(long hours) {
    return new TimeAmount(TimeUnit.HOURS.toMillis(hours));
  }

  public static TimeAmount days(long days) {
    return new TimeAmount(TimeUnit.DAYS.toMillis(days));
  }

  public long toMilliseconds() {
    return milliseconds;
  }

  @Override
  public String toString() {
    return milliseconds + " ms";
  }
}
