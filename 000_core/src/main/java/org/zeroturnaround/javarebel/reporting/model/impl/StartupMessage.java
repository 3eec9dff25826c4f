package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * The agent started; carries the first start's time and the number of starts.
 */
public class StartupMessage extends StatisticsMessage {

  public StartupMessage(Licensing.SDKLicenseInfo info, long firstTime, long count, UserMetadata user, JRebelMetadata jrebel, MetricsStatistics stats) {
    super(MessageType.Startup, info, user, jrebel, stats);
    add("startup.first-time", toUtcTimeString(firstTime));
    add("startup.count", count);
  }
}
