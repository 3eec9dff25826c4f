package com.talnolio.javarebel;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Milliseconds to calendars and calendars to text, for the dates the licensing sends and stores.
 */
final class DateConverter {

  static Calendar toCalendar(Long millis) {
    if (millis == null)
      return null;
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(millis.longValue());
    return c;
  }

  static String format(Calendar c) {
    return c == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(c.getTime());
  }
}
