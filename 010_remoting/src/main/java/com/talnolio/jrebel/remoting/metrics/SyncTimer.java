/*
 * Reports sync durations as summary statistics. storeSyncTime adds a duration to the shared
 * RemoteSyncStatsStore, and getProps turns the stored times into a mean, median and standard
 * deviation in seconds. The callback clears the store once stats are sent, so the figures cover
 * only the syncs since the last successful report.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.util.MathsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.MessagingCallback;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Stores sync times in {@link RemoteSyncStatsStore} and provides sync times in Mixpanel format.
 */
public class SyncTimer {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(SyncTimer.class);

    private static final String METRICS_KEY_REMOTE_SYNC_TIME_MEAN = "remote.sync-time.mean";
    private static final String METRICS_KEY_REMOTE_SYNC_TIME_STD_DEV = "remote.sync-time.std-dev";
    private static final String METRICS_KEY_REMOTE_SYNC_TIME_MEDIAN = "remote.sync-time.median";

    public static void storeSyncTime(long duration) {
        RemoteSyncStatsStore.getInstance().storeSyncTime(duration);
    }

    /**
     * Works in milliseconds, rounds each figure with MathsUtil.roundTo100 and then divides by
     * 1000.0; if rounding turns a mean of 1234 ms into 1200, the reported value is 1.2. With no
     * stored times the map stays empty, so no zeros are sent and no statistic is computed over an
     * empty list.
     */
    Map<String, Object> getProps() {
        Map<String, Object> map = new HashMap<String, Object>();

        List<Integer> syncTimes = RemoteSyncStatsStore.getInstance().getSyncTimes();
        if (syncTimes.isEmpty()) {
            // no syncs during last stats, don't send any numbers
            log.info("No synchronizations since last stats, skipping sending sync time stats");
            return map;
        }

        // Calculate mean
        double meanMS = MathsUtil.getMean(syncTimes);
        // Round to 100ms and convert to seconds
        double meanS = MathsUtil.roundTo100(meanMS) / 1000.0;
        // Put to Mixpanel map
        map.put(METRICS_KEY_REMOTE_SYNC_TIME_MEAN, meanS);

        // Calculate median
        double medianMS = MathsUtil.getMedian(syncTimes);
        double medianS = MathsUtil.roundTo100(medianMS) / 1000.0;
        map.put(METRICS_KEY_REMOTE_SYNC_TIME_MEDIAN, medianS);

        // Calculate standard deviation
        double stdDevMS = MathsUtil.getStdDev(syncTimes);
        double stdDevS = MathsUtil.roundTo100(stdDevMS) / 1000.0;
        map.put(METRICS_KEY_REMOTE_SYNC_TIME_STD_DEV, stdDevS);

        log.trace("Sending mean {} ({}), median {} ({}), stdDev {} ({})", meanS, meanMS, medianS, medianMS, stdDevS, stdDevMS);

        return map;
    }

    MessagingCallback getMessagingCallback() {
        return new MessagingCallback() {

            public void callback(ReportMessage message) {
                cleanStatsOnReport(message);
            }

        };
    }

    /**
     * Clears all stored times whatever the message, so the next getProps reports only syncs that
     * happen afterwards.
     */
    static void cleanStatsOnReport(ReportMessage message) {
        log.trace("SyncTimer callback");
        RemoteSyncStatsStore.getInstance().cleanStats();
    }

}
