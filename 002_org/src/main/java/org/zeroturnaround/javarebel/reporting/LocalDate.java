package org.zeroturnaround.javarebel.reporting;

import java.util.Calendar;
import java.util.Date;

/**
 * A calendar day of the local time zone, as the usage statistics count days: the moment the day
 * starts, so it can be handed to the statistics as the start or the (exclusive) end of a range.
 */
public class LocalDate extends Date {

  private LocalDate(long time) {
    super(time);
  }

  public static LocalDate now() {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return new LocalDate(c.getTimeInMillis());
  }

  /** The day the given number of days later (earlier for a negative number). */
  public LocalDate plusDays(int days) {
    Calendar c = Calendar.getInstance();
    c.setTime(this);
    c.add(Calendar.DAY_OF_MONTH, days);
    return new LocalDate(c.getTimeInMillis());
  }
}
