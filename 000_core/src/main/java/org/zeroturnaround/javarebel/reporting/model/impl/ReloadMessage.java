package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * A class was reloaded; carries the reload counts.
 */
public class ReloadMessage extends StatisticsMessage {

  public ReloadMessage(Licensing.SDKLicenseInfo info, Preferences prefs, UserMetadata user, JRebelMetadata jrebel, MetricsStatistics stats) {
    super(MessageType.Reload, info, user, jrebel, stats);
    add("reloads.total", stats.getTotalRedeployCount(System.currentTimeMillis()));
  }
}
