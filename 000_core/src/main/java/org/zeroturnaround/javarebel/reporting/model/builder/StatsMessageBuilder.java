package org.zeroturnaround.javarebel.reporting.model.builder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Builds the daily statistics message of one finished day, stamped with that day's last
 * millisecond.
 */
public class StatsMessageBuilder implements MessageBuilder {

  private Licensing.SDKLicenseInfo licenseInfo;
  private MetricsStatistics.Daily daily;
  private String[][] usedContainers;
  private UserMetadata userMetadata;
  private JRebelMetadata jRebelMetadata;
  private Preferences preferences;
  private MetricsStatistics stats;
  private List<MetricsStatistics.Daily> dailies;
  private long startupCount;
  private boolean sendByIde;
  private Map<String, Object> additionalProperties = Collections.emptyMap();

  public StatsMessageBuilder setLicenseInfo(Licensing.SDKLicenseInfo licenseInfo) {
    this.licenseInfo = licenseInfo;
    return this;
  }

  public StatsMessageBuilder setDaily(MetricsStatistics.Daily daily) {
    this.daily = daily;
    return this;
  }

  public MetricsStatistics.Daily getDaily() {
    return daily;
  }

  public StatsMessageBuilder setUsedContainers(String[][] usedContainers) {
    this.usedContainers = usedContainers;
    return this;
  }

  public StatsMessageBuilder setUserMetadata(UserMetadata userMetadata) {
    this.userMetadata = userMetadata;
    return this;
  }

  public StatsMessageBuilder setJRebelMetadata(JRebelMetadata jRebelMetadata) {
    this.jRebelMetadata = jRebelMetadata;
    return this;
  }

  public StatsMessageBuilder setPreferences(Preferences preferences) {
    this.preferences = preferences;
    return this;
  }

  public StatsMessageBuilder setStats(MetricsStatistics stats) {
    this.stats = stats;
    return this;
  }

  public StatsMessageBuilder setDailies(List<MetricsStatistics.Daily> dailies) {
    this.dailies = dailies;
    return this;
  }

  public StatsMessageBuilder setStartupCount(long startupCount) {
    this.startupCount = startupCount;
    return this;
  }

  public StatsMessageBuilder setSendByIde(boolean sendByIde) {
    this.sendByIde = sendByIde;
    return this;
  }

  public StatsMessageBuilder setAdditionalProperties(Map<String, Object> additionalProperties) {
    this.additionalProperties = additionalProperties;
    return this;
  }

  public ReportMessage build() {
    ReportMessage values = new StatisticsMessage(MessageType.Stats, licenseInfo, userMetadata, jRebelMetadata, stats) {
    };
    values.setTimestamp(daily.getDate() + "T23:59:59.999Z");
    values.add("day.reloads", daily.getStat(MetricsStatistics.DailyStatType.RELOAD));
    values.add("day.startups", daily.getStat(MetricsStatistics.DailyStatType.STARTUP));
    values.add("day.reloadable-classes", daily.getStat(MetricsStatistics.DailyStatType.RELOADABLE_CLASSES));
    values.add("day.max-heap-size", daily.getStat(MetricsStatistics.DailyStatType.MAX_HEAP_SIZE));
    values.add("day.max-memory-used", daily.getStat(MetricsStatistics.DailyStatType.MAX_MEMORY_USED));
    values.addIfNotNull("day.development-pattern", daily.getDevelopmentPattern());
    values.add("startup-count", startupCount);
    values.add("days-reported", dailies == null ? 1 : dailies.size());
    if (usedContainers != null && usedContainers.length > 0 && usedContainers[0].length > 1)
      values.add("container", usedContainers[0][0] + " " + usedContainers[0][1]);
    for (Map.Entry<String, String> e : daily.getProperties().entrySet())
      values.add(e.getKey(), e.getValue());
    values.add("stats.sent-by", sendByIde ? "ide" : "agent");
    for (Map.Entry<String, Object> e : additionalProperties.entrySet())
      values.add(e.getKey(), e.getValue());
    return values;
  }
}
