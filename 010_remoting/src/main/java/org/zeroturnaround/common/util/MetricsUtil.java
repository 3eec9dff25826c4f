package org.zeroturnaround.common.util;

import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;

/**
 * Values as the usage reports send them.
 */
public class MetricsUtil {

  /**
   * @return the time (ms since the epoch) as UTC date and time, as the reports' other times
   */
  public static String toMixPanelDateFormat(long time) {
    return StatisticsMessage.toUtcTimeString(time);
  }
}
