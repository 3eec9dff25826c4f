package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Whether the agent works offline.
 */
public class ConnectivityMessage extends StatisticsMessage {

  public ConnectivityMessage(Licensing.SDKLicenseInfo info, boolean offline, UserMetadata user, JRebelMetadata jrebel, MetricsStatistics stats) {
    super(MessageType.Connectivity, info, user, jrebel, stats);
    add("connectivity.offline", offline);
  }
}
