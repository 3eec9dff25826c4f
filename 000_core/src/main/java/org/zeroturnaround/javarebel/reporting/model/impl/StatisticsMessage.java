package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * A message that carries the common values: licence, user and product, JVM and system, and the
 * reload statistics.
 */
public abstract class StatisticsMessage extends ReportMessage {

  protected StatisticsMessage(MessageType type, Licensing.SDKLicenseInfo licenseInfo, UserMetadata userMetadata,
      JRebelMetadata jRebelMetadata, MetricsStatistics stats) {
    super(type, licenseInfo);
    licenceAndJvmValues(this, userMetadata, jRebelMetadata, null);
    systemPropertyValues(this);
    if (stats != null)
      statisticsValues(this, stats);
  }

  public static void addCommonProperties(ReportMessage values, UserMetadata user, JRebelMetadata metadata, Preferences prefs) {
    licenceAndJvmValues(values, user, metadata, prefs);
    systemPropertyValues(values);
  }

  public static void licenceAndJvmValues(ReportMessage values, UserMetadata user, JRebelMetadata metadata, Preferences prefs) {
    Licensing.SDKLicenseInfo licence = values.getLicenseInfo();
    if (licence != null) {
      values.add("license.type", licence.getLicenseType());
      values.add("license.source", licence.getLicenseSource());
      values.add("license.valid", licence.isValid());
    }
    if (user != null) {
      values.addIfNotNull("user", user.getUser());
      values.addIfNotNull("ide.name", user.getIdeName());
      values.addIfNotNull("ide.product", user.getIdeProduct());
      values.addIfNotNull("ide.version", user.getIdeVersion());
      values.addIfNotNull("ide.plugin-version", user.getIdePluginVersion());
    }
    if (metadata != null) {
      values.addIfNotNull("product", metadata.getProduct());
      values.addIfNotNull("product.version", metadata.getVersion());
      values.addIfNotNull("product.build", metadata.getBuild());
      values.addIfNotNull("product.edition", metadata.getEdition());
    }
    values.addIfNotNull("jvm.version", System.getProperty("java.version"));
    values.addIfNotNull("jvm.vendor", System.getProperty("java.vendor"));
  }

  public static void systemPropertyValues(ReportMessage values) {
    values.addIfNotNull("os.name", System.getProperty("os.name"));
    values.addIfNotNull("os.arch", System.getProperty("os.arch"));
    values.addIfNotNull("os.version", System.getProperty("os.version"));
  }

  public static void statisticsValues(ReportMessage values, MetricsStatistics stats) {
    values.add("reloads.last-30-days", stats.getRedeployCountLast30Days());
    values.add("reloads.last-365-days", stats.getRedeployCountLast365Days());
    values.add("reloads.since-heartbeat", stats.getRedeployCountThisHeartbeatInterval());
    values.add("remote-syncs.last-30-days", stats.getRemoteSyncCountLast30Days());
    long last = stats.getLastRedeployTime();
    if (last > 0)
      values.add("reloads.last-time", toUtcTimeString(last));
  }

  public static String toUtcTimeString(long time) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(time));
  }
}
