/*
 * Keeps sync counters in preferences so they outlive the IDE session. increaseSyncCount raises the
 * since-report and total counts and stamps the last sync time, and getProps reads these into
 * metric keys. The callback from getMessagingCallback resets only the since-report count after
 * stats are sent, so the total only grows. RemotingMetrics uses getTotalSyncCount to decide
 * whether to send project stats.
 */
package com.talnolio.jrebel.remoting.metrics;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.reporting.MessagingCallback;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Counts
 * <ul>
 * <li>the number of syncs since stats were last sent - {@link #METRICS_KEY_REMOTE_SYNC_COUNT}
 * <li>total number of performed syncs - {@link #METRICS_KEY_REMOTE_SYNC_COUNT_TOTAL}
 * </ul>
 */
public class SyncCounter {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(SyncCounter.class);

    private static final String PREF_SYNC_COUNT_TOTAL = "ide.remote.sync-count-total";
    private static final String PREF_SYNC_COUNT = "ide.remote.sync-count";
    private static final String PREF_LAST_SYNC_TIME = "ide.remote.last-sync-time";

    private static final String METRICS_KEY_REMOTE_LAST_SYNC_TIME = "remote.last-sync-time";
    private static final String METRICS_KEY_REMOTE_SYNC_COUNT_TOTAL = "remote.sync-count-total";
    private static final String METRICS_KEY_REMOTE_SYNC_COUNT = "remote.sync-count";

    SyncCounter() {
    }

    /**
     * Missing preferences read as 0. The last sync time is added only when it is positive, so it
     * stays absent until the first sync is recorded; when present it is formatted by
     * MetricsUtil.toMixPanelDateFormat.
     */
    Map<String, Object> getProps() {
        Map<String, Object> map = new HashMap<String, Object>();

        PreferencesWrapper preferences = PreferencesWrapper.getInstance();
        map.put(METRICS_KEY_REMOTE_SYNC_COUNT, preferences.getIntegerPref(PREF_SYNC_COUNT, 0).getValue());
        map.put(METRICS_KEY_REMOTE_SYNC_COUNT_TOTAL, preferences.getIntegerPref(PREF_SYNC_COUNT_TOTAL, 0).getValue());

        long lastSyncTimestamp = preferences.getLongPref(PREF_LAST_SYNC_TIME, 0L).getValue();
        if (lastSyncTimestamp > 0) {
            map.put(METRICS_KEY_REMOTE_LAST_SYNC_TIME, MetricsUtil.toMixPanelDateFormat(lastSyncTimestamp));
        } else {
            log.trace("last-sync-time is unavailable");
        }

        return map;
    }

    MessagingCallback getMessagingCallback() {
        return new MessagingCallback() {

            public void callback(ReportMessage message) {
                resetSyncCountOnReport(message);
            }

        };
    }

    /**
     * Called once per sync; both counters rise by one, e.g. a since-report count of 2 and a total
     * of 40 become 3 and 41, and the last sync time becomes the current epoch milliseconds.
     */
    public static void increaseSyncCount() {
        PreferencesWrapper preferences = PreferencesWrapper.getInstance();
        preferences.getIntegerPref(PREF_SYNC_COUNT, 0).increment();
        preferences.getIntegerPref(PREF_SYNC_COUNT_TOTAL, 0).increment();
        preferences.getLongPref(PREF_LAST_SYNC_TIME, 0L).setValue(System.currentTimeMillis());
    }

    static int getTotalSyncCount() {
        return PreferencesWrapper.getInstance().getIntegerPref(PREF_SYNC_COUNT_TOTAL, 0).getValue();
    }

    /**
     * The message argument is not used; the total count and the last sync time are kept as they
     * are.
     */
    static void resetSyncCountOnReport(ReportMessage message) {
        log.trace("SyncCounter callback");
        // Stats were sent, so reset the count of syncs since the last report
        PreferencesWrapper.getInstance().getIntegerPref(PREF_SYNC_COUNT, 0).setValue(0);
    }

}
