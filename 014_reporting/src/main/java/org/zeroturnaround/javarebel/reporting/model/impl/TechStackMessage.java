/*
 * Assembles the weekly tech-stack report. create stamps it at the end of the week's Sunday and
 * adds the common properties through StatisticsMessage. It then adds the "frameworks."-prefixed
 * properties of each daily record of the week, followed by the JVM language flags read from
 * preferences. isTechStackProperty is the single prefix test shared by that collection step and by
 * filterTechStackProperties, which StatsMessage uses to drop the same keys, so changing the prefix
 * moves keys between the two reports.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Builds technological stack report messages, adding the framework and JVM language properties on top of the common
 * properties.
 * 
 */
public class TechStackMessage {

  public static ReportMessage create(Licensing.SDKLicenseInfo licenseInfo, UserMetadata userInfo,
      JRebelMetadata metadata, Preferences prefs, Calendar calendar,
      List<MetricsStatistics.Daily> statisticsForCurrentWeek) {
    ReportMessage values = new ReportMessage(MessageType.TechStack, licenseInfo);
    String timestamp = timestampForEndOfWeek(calendar);
    values.setTimestamp(timestamp);
    StatisticsMessage.addCommonProperties(values, userInfo, metadata, prefs);
    addFrameworkProperties(values, statisticsForCurrentWeek);
    addLanguageProperties(values, prefs);
    return values;
  }

  /**
   * Works on a copy so the caller's calendar is untouched, stepping one day at a time until
   * Sunday: a Wednesday advances four days, and a Sunday stays as is. The date is formatted in
   * SimpleDateFormat's default time zone before the fixed suffix is appended.
   */
  private static String timestampForEndOfWeek(Calendar calendar) {
    Calendar localCalendar = Calendar.getInstance(Locale.US);
    localCalendar.setTime(calendar.getTime());
    while (localCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
      localCalendar.add(Calendar.DAY_OF_WEEK, 1);
    }
    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    return sdf.format(localCalendar.getTime()) + "T23:59:59.999Z";
  }

  private static void addFrameworkProperties(ReportMessage values,
      List<MetricsStatistics.Daily> statisticsForCurrentWeek) {
    // Days are visited in list order, and every matching key from every day is passed to
    // values.add.
    for (MetricsStatistics.Daily daily : statisticsForCurrentWeek) {
      for (Map.Entry<String, String> e : daily.getProperties().entrySet()) {
        if (isTechStackProperty(e.getKey())) {
          values.add(e.getKey(), e.getValue());
        }
      }
    }
  }

  private static boolean isTechStackProperty(String key) {
    return key.startsWith("frameworks.");
  }

  private static void addLanguageProperties(ReportMessage values, Preferences prefs) {
    Map<String, String> langAsStrings = JVMLanguageStatsListener.getJvmLangStats(prefs);
    for (Map.Entry<String, String> e : langAsStrings.entrySet()) {
      // Boolean.valueOf accepts "true" in any letter case and returns false for null or any other
      // text, so only enabled languages are sent, each normalised to "true".
      if (Boolean.valueOf(e.getValue())) {
        values.add(e.getKey(), "true");
      }
    }
  }

  public static Map<String, String> filterTechStackProperties(Map<String, String> properties) {
    // Removes the "frameworks." keys from a fresh HashMap, leaving the caller's map unchanged.
    // Removing through the iterator avoids a ConcurrentModificationException.
    Map<String, String> copy = new HashMap<String, String>(properties);
    Iterator<String> it = copy.keySet().iterator();
    while (it.hasNext()) {
      if (isTechStackProperty(it.next())) {
        it.remove();
      }
    }
    return copy;
  }

}
