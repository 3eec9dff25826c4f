package org.zeroturnaround.jrebel.ide.common.metrics;

import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.common.util.IoUtil;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Collects broker sync and connection statistics for the usage report. Counters and active broker
 * hashes live in preferences, so they survive restarts. Known broker URLs are held in memory only.
 */
public class BrokerStatsPropertiesProvider implements AdditionalMetricsPropertiesProvider {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(BrokerStatsPropertiesProvider.class);

    // how many times a broker sync was started in current time period
    private static final String PREF_SYNC_COUNT = "ide.broker.broker-sync-count";

    // total count of broker sync - without reset
    private static final String PREF_SYNC_COUNT_TOTAL = "ide.broker.broker-sync-count-total";

    // used for calculating average time spent for sync (number of milliseconds)
    private static final String PREF_SYNC_TIME_CUMULATIVE = "ide.broker.broker-sync-time-cumulative";

    // md5 hash of each broker URL that created a connection during current time period
    private static final String PREF_BROKERS_ACTIVE = "ide.broker.brokers-active";

    // whether JRebel debugger was used
    private static final String PREF_DEBUGGER_USED = "ide.broker.debugger-used";


    private static final String METRICS_KEY_BROKER_SYNC_COUNT = "broker-sync-count";
    private static final String METRICS_KEY_BROKER_SYNC_COUNT_TOTAL = "broker-sync-count-total";
    private static final String METRICS_KEY_BROKER_SYNC_TIME_AVG = "broker-sync-time-avg";
    private static final String METRICS_KEY_BROKERS_TOTAL = "brokers-total";
    private static final String METRICS_KEY_BROKERS_ACTIVE = "brokers-active";
    private static final String METRICS_KEY_DEBUGGER_USED = "broker-debugger-used";


    private final Set<String> knownBrokers = new HashSet<>();
    private final List<String> activeBrokersList = new ArrayList<>();

    private BrokerStatsPropertiesProvider() { // singleton
        // Active broker hashes are stored as one comma-joined string. Hex hashes contain no
        // commas, so splitting restores the list exactly. An empty string is skipped because
        // splitting it would yield one empty entry, counted as a broker.
        String activeBrokersStoredString = prefs().get(PREF_BROKERS_ACTIVE, "");
        if (!activeBrokersStoredString.isEmpty()) {
            String[] activeBrokersArray = activeBrokersStoredString.split(",");
            activeBrokersList.addAll(Arrays.asList(activeBrokersArray));
        }

        log.debug("created BrokerStatsPropertiesProvider, activeBrokers: " + activeBrokersList);
    }

    /**
     * Must be synchronized as this modifies its internal state based
     * on information from preferences.
     */
    public synchronized void onSyncStart() {
        // Read-modify-write from a snapshot. Synchronization keeps two concurrent calls from
        // reading the same count and losing an increment.
        PreferencesSnapshot current = prefs().snapshot();
        PreferencesTransaction tx = new PreferencesTransaction();
        // The per-period count is cleared after each report, while the total is never cleared
        // outside tests.
        tx.putInt(PREF_SYNC_COUNT, current.getInt(PREF_SYNC_COUNT, 0) + 1);
        tx.putInt(PREF_SYNC_COUNT_TOTAL, current.getInt(PREF_SYNC_COUNT_TOTAL, 0) + 1);
        prefs().run(tx);
    }

    /**
     * Must be synchronized as this modifies its internal state based
     * on information from preferences.
     *
     * @param success        If sync was successful.
     * @param syncTimeMillis Amount of time spent (in milliseconds).
     */
    public synchronized void onSyncEnd(boolean success, long syncTimeMillis) {
        PreferencesSnapshot current = prefs().snapshot();
        PreferencesTransaction tx = new PreferencesTransaction();
        // Only the cumulative time is stored; get() divides it by the per-period sync count to
        // produce the average.
        tx.putLong(PREF_SYNC_TIME_CUMULATIVE, current.getLong(PREF_SYNC_TIME_CUMULATIVE, 0) + syncTimeMillis);
        prefs().run(tx);
    }

    /**
     * Must be synchronized as this modifies its internal state.
     *
     * @param brokerUrl URL of the broker we know about.
     */
    public synchronized void onBrokerDetected(String brokerUrl) {
        knownBrokers.add(brokerUrl);
    }

    /**
     * Must be synchronized as this modifies its internal state based
     * on information from preferences.
     *
     * @param brokerUrl URL of the broker the heartbeat was sent to.
     */
    public synchronized void onBrokerConnected(String brokerUrl) {
        // Only the MD5 hex of the UTF-8 URL is kept, never the URL itself.
        String hash = getHash(brokerUrl.getBytes(StandardCharsets.UTF_8));

        // A repeated connection to the same broker changes nothing, so each broker counts once per
        // period.
        if (activeBrokersList.contains(hash)) {
            return;
        }
        activeBrokersList.add(hash);
        log.trace("writing active brokers list as string: " + String.join(",", activeBrokersList));
        // The whole list is rewritten each time, keeping the stored string in step with the
        // in-memory list.
        prefs().put(PREF_BROKERS_ACTIVE, String.join(",", activeBrokersList));
    }

    /**
     * NB! Should only *initiate* the statistic and avoid doing more internal machinery.
     */
    public void onDebuggerUsed() {
        prefs().putBoolean(PREF_DEBUGGER_USED, true);
    }

    @Override
    public Map<String, Object> get() {
        PreferencesSnapshot prefs = prefs().snapshot();
        Map<String, Object> result = new LinkedHashMap<>();

        int syncCount = prefs.getInt(PREF_SYNC_COUNT, 0);
        long syncTimeCumulative = prefs.getLong(PREF_SYNC_TIME_CUMULATIVE, 0);

        // Integer division, for example 3 syncs totalling 1000 ms give 333. Zero syncs yield 0
        // instead of dividing by zero.
        Long avgTime = syncCount == 0 ? 0 : syncTimeCumulative / syncCount;

        result.put(METRICS_KEY_BROKER_SYNC_COUNT, syncCount);
        result.put(METRICS_KEY_BROKER_SYNC_COUNT_TOTAL, prefs.getInt(PREF_SYNC_COUNT_TOTAL, 0));
        result.put(METRICS_KEY_BROKER_SYNC_TIME_AVG, avgTime);
        // In-memory only, so after a restart this counts just the brokers detected since then.
        result.put(METRICS_KEY_BROKERS_TOTAL, knownBrokers.size());
        result.put(METRICS_KEY_BROKERS_ACTIVE, activeBrokersList.size());
        result.put(METRICS_KEY_DEBUGGER_USED, prefs.getBoolean(PREF_DEBUGGER_USED, false));

        log.trace("get returning " + result);
        return result;
    }

    private Preferences prefs() {
        return PreferencesWrapper.getInstance().getPrefs();
    }

    public MessageInterceptor getInterceptor() {
        return new AroundInterceptor() {
            @Override
            protected void afterSending(ReportMessage message) {
                // Once a report has gone out, the per-period figures start again from zero.
                BrokerStatsPropertiesProvider.this.cleanStatsAfterSending();
            }
        };
    }

    /**
     * The total sync count and the debugger flag are left in place, so they keep accumulating
     * across reports.
     */
    protected synchronized void cleanStatsAfterSending() {
        log.info("cleanStatsAfterSending");
        prefs().remove(PREF_SYNC_COUNT);
        prefs().remove(PREF_BROKERS_ACTIVE);
        prefs().remove(PREF_SYNC_TIME_CUMULATIVE);

        knownBrokers.clear();
        activeBrokersList.clear();
    }

    /**
     * Resets more stats than {@link #cleanStatsAfterSending()}, for use in tests.
     */
    protected void resetValuesForTesting() {
        cleanStatsAfterSending();
        prefs().remove(PREF_SYNC_COUNT_TOTAL);
        prefs().remove(PREF_DEBUGGER_USED);

    }

    private static String getHash(byte[] bytes) {
        try {
            // NoSuchAlgorithmException is rethrown unchecked. MD5 must be present on every Java
            // platform.
            byte[] md5Raw = MessageDigest.getInstance("MD5").digest(bytes);
            return IoUtil.encodeHex(md5Raw);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static BrokerStatsPropertiesProvider INSTANCE = null;

    /**
     * Lazy singleton. Synchronization ensures only one instance is created, and with it only one
     * copy of the restored state.
     */
    public static synchronized BrokerStatsPropertiesProvider getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BrokerStatsPropertiesProvider();
        }
        return INSTANCE;
    }
}
