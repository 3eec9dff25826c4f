/*
 * Contract for rendering millisecond instants, Date or Calendar values as text using a pattern,
 * time zone and locale.
 */
package org.zeroturnaround.jrebel.apache.commons.lang3.time;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DatePrinter {
  String format(long millis);
  String format(Date date);
  String format(Calendar calendar);
  /**
   * The StringBuffer overloads take a buffer to write into and return a StringBuffer instead of a
   * String.
   */
  StringBuffer format(long millis, StringBuffer buf);
  StringBuffer format(Date date, StringBuffer buf);
  StringBuffer format(Calendar calendar, StringBuffer buf);
  String getPattern();
  TimeZone getTimeZone();
  Locale getLocale();
  /**
   * Follows the java.text.Format signature, taking any Object and a FieldPosition.
   */
  StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos);
}
