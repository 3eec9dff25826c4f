/*
 * Periodically sends IDE usage statistics through the metrics library. The constructor builds one
 * combined properties provider from the remoting context's metrics provider, the remote server
 * stats, the debugger metrics and the broker stats. `init` must be called exactly once, and only
 * when usage reporting is enabled does it schedule a repeating task. Each run of that task sends a
 * stats message with the merged properties and a combined interceptor array, then records the send
 * time in preferences.
 */
package org.zeroturnaround.jrebel.ide.common.metrics;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.DebuggerMetricsSourceProvider;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class IdeStatsSender {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeStatsSender.class);

    /**
     * Switches only the time unit, so the same delays of 1 and 60 become seconds instead of
     * minutes.
     */
    private static final Boolean TEST_MODE = RebelConf.getBooleanOrDefault("rebel.ide.test.fast_stats", false);

    private final AdditionalMetricsPropertiesProvider propertiesProvider;
    private final MessagingCallbackProvider callbackProvider;
    private final RemotingContext context;

    /**
     * Read and written under the instance lock in `init`, so a second call throws instead of
     * scheduling another periodic task.
     */
    private boolean started = false;

    public synchronized void init() {
        if (started) {
            throw new IllegalStateException("Instance has already been initialized");
        }

        if (JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault()) {
            log.debug("Scheduling stats sending");

            Runnable runnable = createStatsSendRunnable();
            // With a fixed delay, each run starts 60 units after the previous run finishes, and
            // the first run starts 1 unit after scheduling.
            SharedScheduler.getExecutor().
             scheduleWithFixedDelay(runnable, 1, 60, (TEST_MODE ? TimeUnit.SECONDS : TimeUnit.MINUTES));
        } else {
            log.info("Not sending stats as usage reporting is disabled");
        }

        // Set even when reporting is disabled, so `init` still cannot be repeated.
        started = true;
    }

    public IdeStatsSender(RemotingContext context) {
        this.context = context;

        propertiesProvider = createPropertiesProvider();
        callbackProvider = context.getMetrics().getMessagingCallbackProvider();
    }

    private AdditionalMetricsPropertiesProvider createPropertiesProvider() {
        AdditionalMetricsPropertiesProvider propertiesProvider = context.getMetrics().getPropertiesProvider();
        AdditionalMetricsPropertiesProvider serverStatsProvider = context.getMetrics().getRemoteServerStatsProvider();
        AdditionalMetricsPropertiesProvider brokerStatsProvider = BrokerStatsPropertiesProvider.getInstance();

        // Each provider is queried on every call, so the values are those at send time. `putAll`
        // overwrites existing keys, so when keys are shared, broker stats win over debugger
        // metrics, which win over server stats, which win over the base provider.
        return () -> {
            Map<String, Object> result = new LinkedHashMap<>();

            result.putAll(propertiesProvider.get());
            result.putAll(serverStatsProvider.get());

            Map<String, Object> debugMetrics = DebuggerMetricsSourceProvider.get().getProperties();
            result.putAll(debugMetrics);

            result.putAll(brokerStatsProvider.get());

            log.debug("IDE provided additional properties: {}", result);
            return result;
        };
    }

    Runnable createStatsSendRunnable() {
        Metrics metrics = IdeMetricsInstance.getInstance();
        Preferences prefs = PreferencesWrapper.getInstance().getPrefs();

        return () -> {
            // A run that throws would stop a scheduled executor from running the task again.
            // Catching here keeps later runs going, and the timestamp is only written after
            // `sendStatsMessage` returns normally.
            try {
                metrics.sendStatsMessage(true, propertiesProvider.get(), combineInterceptors());
                prefs.putLong("send-stats-from-ide", System.currentTimeMillis());
                log.debug("Passed ide stats message to metrics library");
            } catch(Exception e) {
                log.debug("Sending stats failed", e);
            }
        };
    }

    private MessageInterceptor[] combineInterceptors() {
        // Returns a new array with the callback provider's interceptors followed by the debugger
        // interceptor as the last element.
        return ArrayUtils.add(
                callbackProvider.get(),
                DebuggerMetricsSourceProvider.get().getInterceptor());
    }

}
