package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * A licence was activated.
 */
public class ActivateMessage extends StatisticsMessage {

  public ActivateMessage(Licensing.SDKLicenseInfo info, UserMetadata user, JRebelMetadata jrebel, Preferences prefs, MetricsStatistics stats) {
    super(MessageType.Activate, info, user, jrebel, stats);
    addIfNotNull("ide.startup-scenario", prefs.get("ide.startup-scenario"));
  }
}
