/*
 * Contract for turning strings into Date values using a pattern, time zone and locale, which the
 * getters expose.
 */
package org.zeroturnaround.jrebel.apache.commons.lang3.time;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DateParser {
  Date parse(String source) throws ParseException;
  /**
   * Unlike parse(String), this declares no checked exception, and pos carries the parse position.
   */
  Date parse(String source, ParsePosition pos);
  String getPattern();
  TimeZone getTimeZone();
  Locale getLocale();
  Object parseObject(String source) throws ParseException;
  Object parseObject(String source, ParsePosition pos);
}
