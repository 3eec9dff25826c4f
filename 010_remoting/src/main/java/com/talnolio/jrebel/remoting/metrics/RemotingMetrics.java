/*
 * Gathers usage metrics about remote-server syncing and hands them to the reporting layer through
 * three factory methods. The first is a provider that queries each distinct configured remote
 * server and copies parts of its reply under keys prefixed with "r.". The second is a provider
 * that combines local sync counters, IDE options, module counts and JVM details. The third
 * supplies callbacks that run once a report is confirmed sent; they reset the state kept by
 * SyncCounter, SyncTimer and RemoteStatsUtil so the next report starts fresh. The server query
 * goes through getDistinctRemoteServers, getAllRemoteServers and getRemotingModules, and merges
 * the replies into the first one.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;
import com.talnolio.jrebel.remoting.requests.StatsRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.reporting.MessagingCallback;
import org.zeroturnaround.javarebel.reporting.RemoteStatsUtil;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

class RemotingMetrics {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingMetrics.class);

    /**
     * Metric key names shared by both providers; changing a value changes the key that reaches the
     * report.
     */
    private interface MixPanelProperties {
        String REMOTE_SERVERS_TOTAL = "remote.servers-total";
        String REMOTE_SERVERS_ACTIVE = "remote.servers-active";

        String METRICS_KEY_REMOTE_DOCKER = "remote.docker";
        String METRICS_KEY_REMOTE_VAGRANT = "remote.vagrant";

        String METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES = "remote.projects";
        String METRICS_KEY_PROJECTS_EXPLICIT_CONFIG_COUNT = "remote.projects-explicit-config-count";
        String METRICS_KEY_REMOTE_INSTALLATION_GUID = "remote-installation-guid";

        String METRICS_KEY_IDE_JVM_VERSION = "ide.jvm.version";
        String METRICS_KEY_IDE_JVM_GENERATION = "ide.jvm.generation";
        String METRICS_KEY_IDE_JVM_VENDOR = "ide.jvm.vendor";
    }

    /**
     * Returns the reply of the first server that answered, with the docker and vagrant flags
     * replaced by an OR across all replies, or null when no server answered. The first reply
     * object itself is modified, so its other keys still describe only that server. Example:
     * replies [{remote.docker:false}, {remote.docker:true, remote.vagrant:false}] leave the first
     * reply with remote.docker=true and remote.vagrant=false.
     */
    @Nullable
    private static JSONObject getFirstServerMergedResponse() {
        log.trace("queryRemoteServersAndForwardMetrics()");
        // Query distinct servers (there may be multiple configurations per module, we need a distinct set)
        List<RemoteServerConfiguration> distinctServers = getDistinctRemoteServers();
        log.trace("serverCount without duplicates {}", distinctServers.size());

        List<JSONObject> serverResponses = getRemoteStats(distinctServers);
        if (serverResponses.isEmpty()) { // no servers answered
            return null;
        }

        JSONObject response = serverResponses.get(0);
        mergeProperty(serverResponses, response, MixPanelProperties.METRICS_KEY_REMOTE_DOCKER);
        mergeProperty(serverResponses, response, MixPanelProperties.METRICS_KEY_REMOTE_VAGRANT);

        return response;
    }

    /**
     * Queries servers one after another and keeps only non-null replies. A server that fails with
     * a remoting error is skipped on its own. Any other exception, such as an IOException from
     * makeStatsRequest, ends the loop and drops the replies already collected, so an empty list is
     * returned.
     */
    @NotNull
    private static List<JSONObject> getRemoteStats(List<RemoteServerConfiguration> serverConfigurations) {

        try {
            List<JSONObject> result = new ArrayList<JSONObject>();
            for (RemoteServerConfiguration serverConfiguration : serverConfigurations) {
                JSONObject response = makeStatsRequest(serverConfiguration);
                if (response != null) {
                    result.add(response);
                }
            }
            log.trace("got results from {} servers", result.size());
            return result;

        } catch (Exception e) {
            log.error("Unexpected error while getting remote server responses", e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns the parsed reply, or null when the request fails with RemotingException or
     * RemotingMetricsQueryException. An IOException is not caught here and reaches getRemoteStats.
     */
    @Nullable
    private static JSONObject makeStatsRequest(@NotNull RemoteServerConfiguration serverConfiguration) throws IOException {
        try {

            return new StatsRequest(serverConfiguration).submit();

        } catch (RemotingException | RemotingMetricsQueryException e) {
            log.trace("Error - querying remote server metrics failed: " + e.toString());
            return null;
        }
    }

    /**
     * Builds a provider that queries the servers again on every get() and copies selected reply
     * keys under new names. It returns an empty map when no server answered, and leaves out keys
     * that are missing from the reply or mapped to null.
     */
    static AdditionalMetricsPropertiesProvider getRemoteServerStatsProvider() {
        return new AdditionalMetricsPropertiesProvider() {
            public Map<String, Object> get() {
                JSONObject properties = getFirstServerMergedResponse();

                if (properties == null) {
                    return Collections.emptyMap();
                }

                List<Pair<String, String>> keys = getKeys();

                Map<String, Object> map = new HashMap<String, Object>();
                // Pairs are applied in list order, so when a reply has both spellings of a key,
                // the hyphenated one added later wins: with "os.name"="Linux" and "os-name"="Mac",
                // r.os.name ends up as "Mac".
                for (Pair<String, String> pair : keys) {
                    Object value = properties.get(pair.getLeft());
                    if (value != null) {
                        map.put(pair.getRight(), value);
                    }
                }
                return map;
            }

            // Each pair is (key in the server reply, key in the metrics map); the ten dotted names
            // map to themselves with an "r." prefix, e.g. "jvm.version" becomes "r.jvm.version".
            private List<Pair<String, String>> getKeys() {
                List<Pair<String, String>> keys = new ArrayList<Pair<String, String>>();
                String[] remoteProps = new String[] {"app-server", "app-server-version", "jrebel-core", "jrebel-version",
                        "jvm.bitness", "jvm.generation", "jvm.vendor", "jvm.version", "os.name", "os.arch"};
                for (String prop : remoteProps) {
                    keys.add(Pair.of(prop, "r." + prop));
                }

                // Hyphenated reply keys are mapped onto the same target names as their dotted
                // forms, so replies using either spelling land under one metric.
                keys.add(Pair.of("os-name", "r.os.name"));
                keys.add(Pair.of("jvm-vendor", "r.jvm.vendor"));
                keys.add(Pair.of("jvm-generation", "r.jvm.generation"));
                keys.add(Pair.of("jvm-version", "r.jvm.version"));

                // Docker and vagrant keep their names; by this point their values have already
                // been merged across servers by mergeProperty.
                keys.add(Pair.of("guid", MixPanelProperties.METRICS_KEY_REMOTE_INSTALLATION_GUID));
                keys.add(Pair.of(MixPanelProperties.METRICS_KEY_REMOTE_DOCKER, MixPanelProperties.METRICS_KEY_REMOTE_DOCKER));
                keys.add(Pair.of(MixPanelProperties.METRICS_KEY_REMOTE_VAGRANT, MixPanelProperties.METRICS_KEY_REMOTE_VAGRANT));

                return keys;
            }

        };
    }

    /**
     * Leaves the key absent when no reply has it, so a missing flag is not reported as false.
     */
    private static void mergeProperty(List<JSONObject> serverResponses, JSONObject response, String key) {
        if (isPropertyPresentOnAnyResult(serverResponses, key)) {
            // reported by at least one server; the merged value is true if any server reported true
            response.put(key, isBooleanPropertyTrueOnAnyResult(serverResponses, key));
        }
    }

    /**
     * Treats a missing or null value as false; values are cast to Boolean, so the key must hold a
     * Boolean in every reply that has it.
     */
    static boolean isBooleanPropertyTrueOnAnyResult(List<JSONObject> serverResponses, String key) {
        for (JSONObject serverResponse : serverResponses) {
            Boolean value = (Boolean)serverResponse.get(key);
            if (value != null && value) {
                return true;
            }
        }

        return false;
    }

    /**
     * A key counts as present even when its value is null, since containsKey is used.
     */
    static boolean isPropertyPresentOnAnyResult(List<JSONObject> serverResponses, String key) {
        for (JSONObject arrayElement : serverResponses) {
            if (arrayElement.containsKey(key)) {
                return true;
            }
        }

        return false;
    }

    @NotNull
    private static List<RemoteServerConfiguration> getDistinctRemoteServers() {
        List<RemoteServerConfiguration> allServers = getAllRemoteServers();
        List<RemoteServerConfiguration> distinctServers = new ArrayList<RemoteServerConfiguration>();
        Set<String> seenUrls = new HashSet<String>();
        for (RemoteServerConfiguration duplicate : allServers) {
            try {
                URL url = duplicate.getUrl().toURL();
                String key = url.getProtocol() + url.getHost() + url.getPort();
                // Set.add returns false for a key already seen, so only the first configuration
                // per key is kept.
                if (seenUrls.add(key)) {
                    distinctServers.add(duplicate);
                }
            } catch (MalformedURLException e) {
                // A configuration whose URL cannot be converted is dropped from the query instead
                // of failing the whole metrics run.
                log.trace("Invalid remote url: {}", duplicate.getUrl());
            }
        }

        return distinctServers;
    }

    /**
     * Collects the configurations of every remote-enabled module; the HashSet removes
     * configurations shared by several modules, as judged by their equals, and the resulting order
     * is unspecified.
     */
    @NotNull
    private static List<RemoteServerConfiguration> getAllRemoteServers() {
        RemoteServerConfigurations remoteConf = RemoteServerConfigurations.getInstance();

        Set<RemoteServerConfiguration> configList = new HashSet<RemoteServerConfiguration>();
        for (IdeModule module : getRemotingModules()) {
            for (RemoteServerConfiguration conf : remoteConf.getRemoteServersForModule(module)) {
                if (conf.getUrl() == null) {
                    // undefined config. won't be considered when querying the server
                    continue;
                }
                configList.add(conf);
            }
        }

        return new ArrayList<RemoteServerConfiguration>(configList);
    }

    /**
     * Each get() builds a fresh map from six sources merged in order with putAll, so a later
     * source overwrites an earlier one on any shared key. Sync counts and times come from new
     * SyncCounter and SyncTimer instances that read shared stores, so they cover everything
     * recorded since the callbacks last reset them.
     */
    static AdditionalMetricsPropertiesProvider getPropertiesProvider(final EnvironmentOptions envOpts) {
        return new AdditionalMetricsPropertiesProvider() {
            public Map<String, Object> get() {
                Map<String, Object> map = new HashMap<String, Object>();

                map.putAll(new SyncCounter().getProps());
                map.putAll(new SyncTimer().getProps());

                map.putAll(RemotingMetrics.getRemoteProjectStats());
                map.putAll(RemotingMetrics.getIdeProperties(envOpts));
                map.putAll(RemotingMetrics.getRemotingStats(envOpts));
                map.putAll(RemotingMetrics.getJavaVersionProperties());

                return map;
            }
        };
    }

    /**
     * Describes the JVM running the IDE itself, as opposed to the "r." keys, which describe the
     * remote side.
     */
    private static Map<String, Object> getJavaVersionProperties() {
        Map<String, Object> map = new HashMap<String, Object>();


        map.put(MixPanelProperties.METRICS_KEY_IDE_JVM_VERSION, System.getProperty("java.version"));
        map.put(MixPanelProperties.METRICS_KEY_IDE_JVM_GENERATION,
                StatisticsNormalizationUtil.normalizeJavaMajor(System.getProperty("java.version")));
        map.put(MixPanelProperties.METRICS_KEY_IDE_JVM_VENDOR, System.getProperty("java.vendor"));

        return map;
    }

    /**
     * Combines the auto-sync setting, remote server counts, module counts and the RemoteStatsUtil
     * preference stats; the latter are copied last and overwrite any earlier keys they share.
     */
    private static Map<String, Object> getRemotingStats(EnvironmentOptions envOpts) {
        Map<String, Object> map = new HashMap<String, Object>();

        EnvironmentOptions.Property syncAutomatically = EnvironmentOptions.Property.PROPERTY_SYNC_AUTOMATICALLY;
        // Boolean.valueOf yields true only for "true" ignoring case; a null or any other value is
        // reported as false.
        map.put(syncAutomatically.metricsKey, Boolean.valueOf(envOpts.getProperty(syncAutomatically)));

        map.put(MixPanelProperties.REMOTE_SERVERS_TOTAL, RemoteServerConfigurations.getInstance().getInstanceServers().size());
        map.put(MixPanelProperties.REMOTE_SERVERS_ACTIVE, RemoteServerConfigurations.getInstance().getSyncEnabledInstanceServers().size());

        int remotingModules = 0;
        int jrebelModules = 0;
        // A module with both JRebel and remote support enabled is counted in both totals.
        for (IdeModule module : IdeInstance.getInstance().getModules()) {
            if (module.isJRebelEnabled()) {
                jrebelModules++;
            }
            if (module.isRemoteServerSupportEnabled()) {
                remotingModules++;
            }
        }

        log.trace("found " + jrebelModules + " JRebel modules");
        log.trace("found " + remotingModules + " remote modules");

        map.put(MixPanelProperties.METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES, remotingModules);
        map.put("ide.projects-with-jrebel", jrebelModules);

        Map<String, Object> statsAndValues = RemoteStatsUtil.getStats(PreferencesWrapper.getInstance());
        for (Map.Entry<String, Object> statOfKeyAndValue : statsAndValues.entrySet()) {
            map.put(statOfKeyAndValue.getKey(), statOfKeyAndValue.getValue());
        }

        return map;
    }

    /**
     * Returns a provider whose get() builds new callback instances on each call through
     * createMessagingCallbacks.
     */
    static MessagingCallbackProvider getMessagingCallbackProvider() {
        return new MessagingCallbackProvider() {

            public MessagingCallback[] get() {
                return createMessagingCallbacks();
            }

        };
    }

    /**
     * Callback that records in preferences that the stats were delivered; it runs alongside the
     * SyncCounter and SyncTimer callbacks.
     */
    private static MessagingCallback getMessagingCallback() {
        return new MessagingCallback() {

            public void callback(ReportMessage message) {
                // Got confirmation that the message was sent, record it
                log.trace("RemotingMetrics callback");
                org.zeroturnaround.javarebel.reporting.RemoteStatsUtil.notifyStatsSentSuccessfully(PreferencesWrapper.getInstance().getPrefs());
            }

        };
    }

    /**
     * Adds one entry per property in IDE_PROPERTIES, keyed by its metricsKey, holding the raw
     * value from envOpts, which may be null since HashMap allows it.
     */
    private static Map<String, Object> getIdeProperties(EnvironmentOptions envOpts) {
        Map<String, Object> map = new HashMap<String, Object>();

        for (EnvironmentOptions.Property property : EnvironmentOptions.Property.IDE_PROPERTIES) {
            map.put(property.metricsKey, envOpts.getProperty(property));
        }

        return map;
    }

    /**
     * Reports how many remote-enabled modules select their server explicitly, and only in the
     * Eclipse product. It returns an empty map outside Eclipse, when there are neither remote
     * modules nor any recorded sync, and when both the explicit count and the total sync count are
     * zero. Example: three remote modules, none explicit, and 0 syncs give an empty map; the same
     * with 5 syncs gives the key with value 0.
     */
    private static Map<String, Object> getRemoteProjectStats() {
        if (!JRebelClientSettings.Product.ECLIPSE.equals(JRebelClientAdapter.getInstance().getClientSettings().getProduct())) {
            log.trace("Cant send project remote server conf stats, as it's not eclipse, but {}", JRebelClientAdapter.getInstance().getClientSettings().getProduct());
            return Collections.emptyMap();
        }

        List<IdeModule> remotingModules = getRemotingModules();
        int syncCount = SyncCounter.getTotalSyncCount();
        if (remotingModules.isEmpty() && syncCount == 0) {
            log.trace("Cant send project remote server conf stats. Remote projects count: {}, total sync count: {}", remotingModules.size(), syncCount);
            return Collections.emptyMap();
        }

        RemoteServerConfigurations remoteServerConfigurations = RemoteServerConfigurations.getInstance();
        int explicitConfig = 0;
        for (IdeModule module : remotingModules) {
            // count modules whose server was selected explicitly
            RemoteServerConfigurations.ServerSelection serverSelection = remoteServerConfigurations.getServerSelection(module);
            if (RemoteServerConfigurations.ServerSelection.EXPLICIT_INSTANCE.equals(serverSelection)) {
                explicitConfig++;
            }
        }

        log.trace("Explicit projects: {}, SyncCount: {}", explicitConfig, syncCount);

        Map<String, Object> map = new HashMap<String, Object>();

        // The count is sent when it is non-zero or when syncs happened, so a zero count is
        // reported only for users who have actually synced.
        if (explicitConfig > 0 || syncCount > 0) {
            map.put(MixPanelProperties.METRICS_KEY_PROJECTS_EXPLICIT_CONFIG_COUNT, explicitConfig);
        }

        return map;
    }

    /**
     * Filters all IDE modules down to those with remote server support, keeping their order.
     */
    private static List<IdeModule> getRemotingModules() {
        List<IdeModule> modules = new ArrayList<IdeModule>();

        for (IdeModule module : IdeInstance.getInstance().getModules()) {
            if (module.isRemoteServerSupportEnabled()) {
                modules.add(module);
            }
        }

        return modules;
    }

    /**
     * These callbacks run after a report is sent: the first resets the since-report sync count,
     * the second clears the stored sync times, and the third records the successful send.
     */
    static MessagingCallback[] createMessagingCallbacks() {
        return new MessagingCallback[] {
            new SyncCounter().getMessagingCallback(),
            new SyncTimer().getMessagingCallback(),
            getMessagingCallback()
        };
    }

}
