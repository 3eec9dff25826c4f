/*
 * Maps the public host names to their staging hosts when test storage is configured, and tells
 * whether the usage statistics have recorded any redeploy yet. Both helpers are static and take
 * their configuration from values captured when the class loads.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class MixPanelMetricsUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(MixPanelMetricsUtil.class);

  /**
   * Read once at class initialization, so a later change to the test storage setting does not
   * affect host translation.
   */
  private static final boolean useTestMetrics = RebelConf.useTestStorage();

  public static String translateToStagingHost(String host) {
    // Outside test mode every host passes through unchanged; in test mode only the two known hosts
    // are mapped and all others are returned as given.
    if (!useTestMetrics)
      return host;
    if ("vendor.example".equals(host)) {
      return "www-staging.vendor.example";
    } else if ("headless.vendor.example".equals(host)) {
      return "headless-staging.vendor.example";
    }
    return host;
  }

  /**
   * True while the usage statistics hold no reload at all (e.g. right after installation).
   */
  public static boolean doesNotHaveAnyReloads() {
    return MetricsStatisticsProvider.getInstance().getTotalRedeployCount(System.currentTimeMillis()) == 0;
  }
}
