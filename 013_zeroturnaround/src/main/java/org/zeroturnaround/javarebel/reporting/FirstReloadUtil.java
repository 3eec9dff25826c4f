/*
 * Computes how many minutes passed between the install timestamp stored in preferences and the
 * first saved redeploy reported by the metrics statistics singleton, and puts that figure into a
 * property map for outgoing messages. Stats and reload messages each pass their own preference
 * flag, so the figure is added at most once per flag, and the flag is then set. Identity messages
 * pass no flag and get the figure on every call. Each public method returns a fresh map, which
 * stays empty when the figure can't be computed.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.MetricsStatisticsFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;

public class FirstReloadUtil {

  public static final String JREBEL_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";
  public static final String STATS_MESSAGE_HAS_SENT_TIME_TO_RELOAD = "stats.message.has.sent.time.to.reload";
  public static final String RELOAD_MESSAGE_HAS_SENT_TIME_TO_RELOAD = "reload.message.has.sent.time.to.reload";
  public static final String TIME_TO_RELOAD_MINUTES = "time-to-reload-minutes";

  public static Map<String,String> createPropertiesForStatsMessage(Preferences preferences) {
      Map<String, String> properties = new HashMap<String, String>();
      addTimeToReload(preferences, properties, STATS_MESSAGE_HAS_SENT_TIME_TO_RELOAD);
      return properties;
  }

  public static Map<String,String> createPropertiesForReloadMessage(Preferences preferences) {
      Map<String, String> properties = new HashMap<String, String>();
      addTimeToReload(preferences, properties, RELOAD_MESSAGE_HAS_SENT_TIME_TO_RELOAD);
      return properties;
  }

  public static Map<String,String> createPropertiesForIdentityMessage(Preferences preferences) {
      Map<String, String> properties = new HashMap<String, String>();
      addTimeToReload(preferences, properties);
      return properties;
  }

  private static void addTimeToReload(Preferences preferences, Map<String,String> properties) {
      addTimeToReload(preferences, properties, null);
  }

  private static long getFirstReload() {
      return MetricsStatisticsFactory.getInstance().getFirstSavedRedeploy();
  }

  private static boolean hasAlreadySentTimeToReload(Preferences preferences, String key) {
      return getBooleanValueOr(preferences, key, false);
  }

  /**
   * Parses with Boolean.valueOf, so any stored text other than a case-insensitive "true" counts as
   * false; only a missing key yields the default.
   */
  private static boolean getBooleanValueOr(Preferences preferences, String key, boolean defaultValue) {
      String validity = preferences.get(key);
      if(validity != null) {
          return Boolean.valueOf(validity);
      }
      return defaultValue;
  }

  private static void addTimeToReload(Preferences preferences, Map<String,String> properties, String prefsCheckKey) {
      long firstReload = getFirstReload();
      String ideTimestampStr = preferences.get(JREBEL_INSTALL_TIMESTAMP);
      // A first reload of 0 means none has been recorded; without both values there is nothing to
      // measure and the flag is left untouched.
      if(firstReload != 0L && ideTimestampStr != null) {
          if(prefsCheckKey == null || !hasAlreadySentTimeToReload(preferences, prefsCheckKey)) {
              // The stored timestamp must be a decimal long, or Long.valueOf throws
              // NumberFormatException to the caller. The delta is treated as milliseconds: install
              // 1,000,000 and first reload 1,330,000 give 330,000 ms, which truncates to "5"
              // minutes.
              long ideTimestamp = Long.valueOf(ideTimestampStr);
              long reload = getFirstReload();
              long delta = reload - ideTimestamp;
              // A zero or negative delta adds nothing, yet the flag below is still set, so that
              // message type never carries the figure afterwards.
              if(delta > 0L) {
                  long minutes = TimeUnit.MILLISECONDS.toMinutes(delta);
                  properties.put(TIME_TO_RELOAD_MINUTES, Long.toString(minutes));
              }
              if(prefsCheckKey != null) {
                  preferences.put(prefsCheckKey, Boolean.toString(true));
              }
          }
      }
    }

}
