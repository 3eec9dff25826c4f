/*
 * Assembles a Stats report for one finished day. create stamps the message at the last millisecond
 * of that day and lets StatisticsMessage fill licence, JVM, system-property and collector values.
 * setStatsProperties then appends the day's counters and values gathered from preferences and
 * helper utilities. The same Preferences object feeds every step, and setStatsProperties also
 * writes to it to mark the first stats message as sent. Daily properties with keys starting with
 * "frameworks." are stripped here through TechStackMessage.filterTechStackProperties, because
 * TechStackMessage's own report carries them.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Date;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.reporting.DebuggerUtil;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.javarebel.reporting.RemoteStatsUtil;
import org.zeroturnaround.javarebel.reporting.XRebelUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;

/**
 * Builds Stats report messages.
 * 
 */
public class StatsMessage {

  /**
   * Passed with previousDay's date string to MessageHelper.getUTCTimestampFor to build the
   * stats.for-date value.
   */
  public static final String DATE_FORMAT = "yyyy-MM-dd";

  /**
   * The per-day counts come from previousDay, while reloadCount and startupCount are the running
   * totals and are sent under the -total keys.
   */
  public static ReportMessage create(Licensing.SDKLicenseInfo licenseInfo, MetricsStatistics.Daily previousDay,
      String[][] usedContainers, long reloadCount, long startupCount, UserMetadata userInfo, JRebelMetadata metadata,
      Preferences prefs, MetricsStatistics statsCollector, boolean sentByIde, Map<String, Object> additionalStats) {
    ReportMessage values = new ReportMessage(MessageType.Stats, licenseInfo);
    String timestamp = previousDay.getDate();
    // Appends a fixed end-of-day UTC suffix to the reported day's date string, so date string d
    // becomes dT23:59:59.999Z rather than the send time.
    values.setTimestamp(timestamp + "T23:59:59.999Z");
    StatisticsMessage.licenceAndJvmValues(values, userInfo, metadata, prefs);
    StatisticsMessage.systemPropertyValues(values);
    StatisticsMessage.statisticsValues(values, statsCollector);
    setStatsProperties(values, previousDay, reloadCount, startupCount, statsCollector, usedContainers, prefs,
        licenseInfo, sentByIde, additionalStats);
    return values;
  }

  private static void setStatsProperties(ReportMessage values, MetricsStatistics.Daily previousDay, long reloadCount,
      long startupCount, MetricsStatistics statsCollector, String[][] containers, Preferences prefs,
      Licensing.SDKLicenseInfo licenseInfo, boolean sentByIde, Map<String, Object> additionalStats) {
    // Wraps the caller's prefs so the typed boolean and long preference helpers below read, and in
    // one case write, through that same Preferences instance.
    PreferenceAdapterFactory preferenceAdapter = new PreferenceAdapterFactory() {
      @Override
      public Preferences getPrefs() {
        return prefs;
      }
    };
    values.add("started", String.valueOf(Boolean.TRUE));
    values.add("stats.for-date", MessageHelper.getUTCTimestampFor(previousDay.getDate(), DATE_FORMAT));
    // This is the moment of building the message, unlike stats.for-date, which is the reported
    // day.
    values.add("stats.latest-time", MessageHelper.getTimestampFor(new Date()));
    values.add("app-size.reloadable-classes", previousDay.getStat(MetricsStatistics.DailyStatType.RELOADABLE_CLASSES));
    values.add("app-size.max-heap-size", previousDay.getStat(MetricsStatistics.DailyStatType.MAX_HEAP_SIZE));
    values.add("app-size.max-memory-used", previousDay.getStat(MetricsStatistics.DailyStatType.MAX_MEMORY_USED));

    values.add("reload.count-total", String.valueOf(reloadCount));

    int reloadCountPreviousDay = previousDay.getStat(MetricsStatistics.DailyStatType.RELOAD);
    int startupCountPreviousDay = previousDay.getStat(MetricsStatistics.DailyStatType.STARTUP);

    values.add("reload.count", reloadCountPreviousDay);
    values.add("startup.count", startupCountPreviousDay);
    values.add("startup.count-total", String.valueOf(startupCount));
    // Guards against division by zero by sending the raw reload count when there were no startups:
    // 12 reloads over 4 startups gives 3.0, while 5 reloads over 0 startups gives 5.0.
    values.add("reloads-per-startup", startupCountPreviousDay == 0
        ? (double) reloadCountPreviousDay
        : (double) reloadCountPreviousDay / (double) startupCountPreviousDay);

    values.add("startup.time-to-read-redeploy-stats", statsCollector.getTimeToReadRedeployStats());
    // Only the first column of the first container row is examined, after null and empty checks;
    // the deploy and restart timing fields are sent only when that entry matches this literal.
    if (containers != null && containers.length > 0 && "TOMCAT".equals(containers[0][0])) {
      values.add("average-time-by-deploy", previousDay.getAverageTimeByDeploy());
      values.add("average-time-by-restart", previousDay.getAverageTimeByStart());
      values.add("time-saved-by-deploy", previousDay.getAverageTimeSavedByDeploy());
      values.add("time-saved-by-restart", previousDay.getAverageTimeSavedByStart());
      values.add("development-pattern", previousDay.getDevelopmentPattern());
    }

    // The helper returns a copy of the day's properties with every "frameworks." key removed, so
    // those keys are left out of this message.
    for (Map.Entry<String, String> entry : TechStackMessage.filterTechStackProperties(
        previousDay.getProperties()).entrySet()) {
      values.add(entry.getKey(), entry.getValue());
    }

    for (Map.Entry<String, String> entry : FirstReloadUtil.createPropertiesForStatsMessage(statsCollector,
        prefs).entrySet()) {
      values.add(entry.getKey(), entry.getValue());
    }
    for (Map.Entry<String, String> entry : SpringStatsListener.getSpringStats(prefs).entrySet()) {
      values.add(entry.getKey(), entry.getValue());
    }

    for (Map.Entry<String, String> entry : XRebelUtil.getXRebelStats(prefs).entrySet()) {
      values.add(entry.getKey(), entry.getValue());
    }

    for (Map.Entry<String, String> entry : DebuggerUtil.getDebuggerStats(prefs).entrySet()) {
      values.add(entry.getKey(), entry.getValue());
    }

    String eclipseOptVersion = OptimizerUtil.getEclipseOptimizerVersion();
    if (eclipseOptVersion != null) {
      values.add("tools.optimizer-for-eclipse", eclipseOptVersion);
    }
    String intellijOptVersion = OptimizerUtil.getIntellijOptimizerVersion();
    if (intellijOptVersion != null) {
      values.add("tools.optimizer-for-intellij", intellijOptVersion);
    }

    // Skipped for a remoting licence source; otherwise an unset preference is reported as "0".
    if (!licenseInfo.isLicenseSourceRemoting()) {
      values.add("ide.projects-with-jrebel", prefs.get("ide.projects-with-jrebel", "0"));
    }

    values.addIfNotNull("rebel-xml.generated-by", prefs.get("rebel-xml.generated-by"));
    values.addIfNotNull("rebel-xml.build-tool-version", prefs.get("rebel-xml.build-tool-version"));
    values.addIfNotNull("rebel-xml.plugin-version", prefs.get("rebel-xml.plugin-version"));

    // The key is Base64-decoded at runtime. Only the presence of a stored value is reported,
    // always as Boolean.TRUE, never the stored value itself.
    String lsErrorFootPrintKey = new String(Base64.decodeBase64("bGljZW5zZS1zZXJ2ZXIuZGF0ZXV0aWwtZXJyb3I="));
    String lsErrorFootPrintValue = prefs.get(lsErrorFootPrintKey);
    if (lsErrorFootPrintValue != null) {
      values.add(lsErrorFootPrintKey, Boolean.TRUE);
    }

    // RemoteStatsUtil reads its values through the adapter rather than the raw prefs.
    for (Map.Entry<String, Object> entry : RemoteStatsUtil.getStats(preferenceAdapter).entrySet()) {
      values.add(entry.getKey(), entry.getValue());
    }

    values.addIfNotNull("ide.startup-scenario", prefs.get("ide.startup-scenario"));

    // The persisted flag makes stats.is-first appear in at most one message per preferences store.
    // With a remoting licence source the flag is neither set nor reported, so it stays false for a
    // later non-remoting send.
    BooleanPreference statsIsFirstSent = preferenceAdapter.getBooleanPref("stats.is-first.sent", false);
    if (!statsIsFirstSent.getValue() && !licenseInfo.isLicenseSourceRemoting()) {
      statsIsFirstSent.setValue(true);
      values.addTrackOnly("stats.is-first", true);
    }

    // The null default means an unset preference yields null instead of false, which leaves
    // addIfNotNull to decide whether the key is sent.
    values.addIfNotNull("ide.notifications.disabled",
        preferenceAdapter.getBooleanPref("ide.notifications.disabled", null).getValue());

    values.addIfNotNull("ide.agent.source",
        prefs.get("ide.agent.source"));

    addTimestampPreference(values, preferenceAdapter, "ide-protocol.latest-message");
    addTimestampPreference(values, preferenceAdapter, "ide.switched-to-nightly");
    // Records whether this build came from the IDE or from the agent, using the caller's sentByIde
    // flag.
    values.add("stats.sent-by", sentByIde ? "ide" : "agent");

    // additionalStats is iterated directly, so it must be non-null; an empty map adds nothing.
    for (Map.Entry<String, Object> e : additionalStats.entrySet()) {
      values.add(e.getKey(), e.getValue());
    }

    values.addIfNotNull("ide.agent.autoswitch.reason",
        prefs.get("ide.agent.autoswitch.reason"));

    addTimestampPreference(values, preferenceAdapter, "ide.agent.autoswitch.time");

    addTimestampPreference(values, preferenceAdapter, "migration.ztlm-automigrated-at");

    // Both flags are sent only when the licence source equals 3, each defaulting to false when
    // unset.
    if (licenseInfo.getLicenseSource() == 3) {
      values.add("license-server.bulk-stats",
          preferenceAdapter.getBooleanPref("license-server.bulk-stats", false).getValue());

      values.add("ide.ls.autorenew-offline",
          preferenceAdapter.getBooleanPref("ide.ls.autorenew-offline", false).getValue());
    }

    // Consent is always sent, defaulting to false; the consent type and time are added only when
    // stored.
    values.add("reporting.consent", prefs.getBoolean("reporting.consent", false));

    values.addIfNotNull("reporting.consent-type", prefs.get("reporting.consent-type", null));
    addTimestampPreference(values, preferenceAdapter, "reporting.consent-time");
  }

  /**
   * Reads a long preference with a default of 0 and adds it as a UTC time string only when it is
   * positive, so an unset or zero preference adds no key.
   */
  private static void addTimestampPreference(ReportMessage values, PreferenceAdapterFactory preferenceAdapter,
      String preferenceKey) {
    long time = preferenceAdapter.getLongPref(preferenceKey, 0L).getValue();
    if (time > 0L) {
      values.add(preferenceKey, StatisticsMessage.toUtcTimeString(time));
    }
  }

}
