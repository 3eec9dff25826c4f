package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * The agent found its configuration (rebel.xml) for the first time.
 */
public class ConfiguredMessage extends StatisticsMessage {

  public ConfiguredMessage(Licensing.SDKLicenseInfo info, long firstTime, boolean directoryMonitored, UserMetadata user, JRebelMetadata jrebel, MetricsStatistics stats) {
    super(MessageType.Configured, info, user, jrebel, stats);
    add("configured.first-time", toUtcTimeString(firstTime));
    add("configured.directory-monitored", directoryMonitored);
  }
}
