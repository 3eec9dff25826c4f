package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * The agent announces itself.
 */
public class MulticastMessage extends StatisticsMessage {

  public MulticastMessage(Licensing.SDKLicenseInfo info, UserMetadata user, JRebelMetadata jrebel, MetricsStatistics stats) {
    super(MessageType.Multicast, info, user, jrebel, stats);
  }
}
