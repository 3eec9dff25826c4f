package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class MixPanelMetricsUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(MixPanelMetricsUtil.class);

  /**
   * Read once at class load, so a later change to the test-storage setting does not affect host
   * translation.
   */
  private static final boolean useTestMetrics = RebelConf.useTestStorage();

  /**
   * Only these two exact hosts are mapped; any other host, or any host when test metrics are off,
   * comes back unchanged.
   */
  public static String translateToStagingHost(String host) {
    if (!useTestMetrics)
      return host;
    if ("vendor.example".equals(host)) {
      return "www-staging.vendor.example";
    } else if ("headless.vendor.example".equals(host)) {
      return "headless-staging.vendor.example";
    }
    return host;
  }
}
