/*
 * Sends IDE usage statistics on a schedule, using one daemon thread. init creates the single
 * instance and starts a fixed-delay schedule: the first run comes after 1 time unit, then there
 * are 60 units between the end of one run and the start of the next. The unit is minutes, or
 * seconds when rebel.ide.test.fast_stats is set. Each run checks whether usage reporting is
 * enabled, gathers the merged properties, sends them with the messaging callback, and stores the
 * send time in preferences.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class IdeStatsSender {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeStatsSender.class);

  /**
   * Read once, when the class is loaded.
   */
  private static final Boolean TEST_MODE = RebelConf.getBooleanOrDefault("rebel.ide.test.fast_stats", false);

  private static IdeStatsSender instance = null;

  private final ScheduledExecutorService executor;
  private final AdditionalMetricsPropertiesProvider propertiesProvider;
  private final MessagingCallbackProvider callbackProvider;

  /**
   * Synchronized so that concurrent callers create only one instance; any call after the first
   * throws IllegalStateException.
   */
  public static synchronized void init(EnvironmentOptions envOptions) {
    if (instance == null) {
      instance = new IdeStatsSender(envOptions);
      instance.start();
    } else {
      throw new IllegalStateException("Instance has already been initialized");
    }
  }

  IdeStatsSender(EnvironmentOptions envOptions) {
    propertiesProvider = createPropertiesProvider(envOptions);
    callbackProvider = RemotingMetrics.getMessagingCallbackProvider();
    executor = Executors.newSingleThreadScheduledExecutor(
        new BasicThreadFactory.Builder().namingPattern("rebel-ide-stats-sender-%d").daemon(true).build());
  }

  /**
   * Builds the map again on each get, so the project and server counts are current at send time.
   * Later puts overwrite earlier ones on duplicate keys: server stats override the base
   * properties, and the two ide counts override both. LinkedHashMap keeps the insertion order.
   */
  private AdditionalMetricsPropertiesProvider createPropertiesProvider(EnvironmentOptions options) {
    final AdditionalMetricsPropertiesProvider propertiesProvider = RemotingMetrics.getPropertiesProvider(options);
    final AdditionalMetricsPropertiesProvider serverStatsProvider = RemotingMetrics.getRemoteServerStatsProvider();
    return new AdditionalMetricsPropertiesProvider() {
      @Override
      public Map<String, Object> get() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.putAll(propertiesProvider.get());
        data.putAll(serverStatsProvider.get());
        JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
        data.put("ide.java-projects", settings.getJavaProjectsCount());
        data.put("ide.java-servers", settings.getJavaServersCount());
        log.debug("IDE provided additional properties: {}", data);
        return data;
      }
    };
  }

  private void start() {
    log.debug("Scheduling stats sending");
    final Runnable statsSendRunnable = createStatsSendRunnable();
    // With a fixed delay, a slow send pushes the next run back rather than letting runs overlap.
    executor.scheduleWithFixedDelay(statsSendRunnable, 1, 60, TEST_MODE ? TimeUnit.SECONDS : TimeUnit.MINUTES);
  }

  Runnable createStatsSendRunnable() {
    return new Runnable() {
      @Override
      public void run() {
        // Checked on every run, so turning reporting on or off takes effect at the next run
        // without rescheduling.
        if (JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault()) {
          try {
            IdeMetricsInstance.getInstance().sendStatsMessage(true, propertiesProvider.get(), callbackProvider.get());
            (PreferencesWrapper.getInstance().getLongPref("send-stats-from-ide", 0L)).setValue(System.currentTimeMillis());
            log.debug("Sent ide stats");
          } catch (Exception ex) {
            log.debug("Sending stats failed", ex);
          }
        }
      }
    };
  }
}
