/*
 * Gathers metrics properties from local IDE state and from remote servers. The local part merges
 * sync counts and times, project and server counts, client settings and IDE JVM details into one
 * ordered map. The remote part dedupes the servers of remote-enabled modules by protocol, host and
 * port and queries each one in turn. It keeps the first answer, with docker and vagrant set true
 * if any answer has them true, and renames selected keys for output. The sync counter and timer
 * also supply message interceptors.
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;

/**
 * Encapsulated class for remoting metrics utilities.
 */
class RemotingMetrics {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingMetrics.class);

  /**
   * Returns null when no server answered. Otherwise it changes the first response in place and
   * returns that same object.
   */
  @Nullable
  private static JSONObject getFirstServerMergedResponse() {
    log.trace("queryRemoteServersAndForwardMetrics()");
    List<RemoteServerConfiguration> serverConfigurations = getDistinctRemoteServers();
    log.trace("serverCount without duplicates {}", serverConfigurations.size());

    List<JSONObject> allServerResponses = getRemoteStats(serverConfigurations);
    if (allServerResponses.isEmpty()) {
      return null;
    }

    JSONObject firstServerResponse = allServerResponses.get(0);
    // For example, docker values false, true and absent give the first response docker=true. If no
    // response has a vagrant key, none is added.
    mergeProperty(allServerResponses, firstServerResponse, MixPanelProperties.METRICS_KEY_REMOTE_DOCKER);
    mergeProperty(allServerResponses, firstServerResponse, MixPanelProperties.METRICS_KEY_REMOTE_VAGRANT);
    return firstServerResponse;
  }

  @NotNull
  private static List<JSONObject> getRemoteStats(List<RemoteServerConfiguration> serverConfigurations) {
    try {
      List<JSONObject> allServerResponses = new ArrayList<>();

      for (RemoteServerConfiguration conf : serverConfigurations) {
        JSONObject serverResponse = makeStatsRequest(conf);
        if (serverResponse != null) {
          allServerResponses.add(serverResponse);
        }
      }

      log.trace("got results from {} servers", allServerResponses.size());
      return allServerResponses;
    }
    catch (Exception e) {
      log.error("Unexpected error while getting remote server responses", e);
      return Collections.emptyList();
    }
  }

  @Nullable
  private static JSONObject makeStatsRequest(@NotNull RemoteServerConfiguration conf) throws IOException {
    try {
      return new StatsRequest(conf).submit();
    }
    catch (RemotingException | RemotingMetricsQueryException e) {
      log.trace("Error - querying remote server metrics failed: " + e.toString());
      return null;
    }
  }

  /**
   * Each get() call queries the servers again; nothing is cached between calls.
   */
  static AdditionalMetricsPropertiesProvider getRemoteServerStatsProvider() {
    return new AdditionalMetricsPropertiesProvider() {
      @Override
      public Map<String, Object> get() {
        JSONObject response = getFirstServerMergedResponse();
        if (response == null) {
          return Collections.emptyMap();
        }

        List<Pair<String, String>> keys = getKeys();
        Map<String, Object> properties = new HashMap<>();

        // Keys missing or null in the response are left out. Pairs that share an output name
        // overwrite each other in list order. For example, "os.name" and "os-name" both map to
        // "r.os.name", so if both are present the later "os-name" value wins.
        for (Pair<String, String> pair : keys) {
          Object propertyValue = response.get(pair.getLeft());
          if (propertyValue != null) {
            String mixpanelPropertyName = pair.getRight();
            properties.put(mixpanelPropertyName, propertyValue);
          }
        }
        return properties;
      }

      private List<Pair<String, String>> getKeys() {
        List<Pair<String, String>> keys = new ArrayList<>();

        String[] props = {"app-server", "app-server-version", "jrebel-core", "jrebel-version", "jvm.bitness", "jvm.generation", "jvm.vendor", "jvm.version", "os.name", "os.arch"};
        for (String localKey : props) {
          keys.add(Pair.of(localKey, "r." + localKey));
        }

        keys.add(Pair.of("os-name", "r.os.name"));
        keys.add(Pair.of("jvm-vendor", "r.jvm.vendor"));
        keys.add(Pair.of("jvm-generation", "r.jvm.generation"));
        keys.add(Pair.of("jvm-version", "r.jvm.version"));
        keys.add(Pair.of("guid", MixPanelProperties.METRICS_KEY_REMOTE_INSTALLATION_GUID));

        // These flags keep their own names. Docker and vagrant may already be merged across all
        // servers by getFirstServerMergedResponse.
        String[] merges = new String[]{"remote.docker", "remote.vagrant", "paas.cloud-foundry", "paas.hana-cloud", "paas.openshift"};
        for (String key : merges) {
          keys.add(Pair.of(key, key));
        }

        return keys;
      }
    };
  }

  /**
   * Writes the key only when some response has it, so a flag no server reports stays absent
   * instead of becoming false.
   */
  private static void mergeProperty(List<JSONObject> objs, JSONObject base, String property) {
    if (isPropertyPresentOnAnyResult(objs, property)) {
      base.put(property, isBooleanPropertyTrueOnAnyResult(objs, property));
    }
  }

  /**
   * Null or a missing value counts as false. Any non-Boolean value makes the cast throw
   * ClassCastException to the caller.
   */
  static boolean isBooleanPropertyTrueOnAnyResult(List<JSONObject> objs, String property) {
    for (JSONObject obj : objs) {
      Boolean isDocker = (Boolean)obj.get(property);
      boolean isDockerTrue = isDocker != null && isDocker;
      if (isDockerTrue) {
        return true;
      }
    }
    return false;
  }

  /**
   * containsKey counts a key mapped to null as present, so mergeProperty then writes false for it.
   */
  static boolean isPropertyPresentOnAnyResult(List<JSONObject> objs, String property) {
    for (JSONObject obj : objs) {
      if (obj.containsKey(property)) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  private static List<RemoteServerConfiguration> getDistinctRemoteServers() {
    List<RemoteServerConfiguration> allServerConfigurations = getAllRemoteServers();
    List<RemoteServerConfiguration> unique = new ArrayList<>();
    Set<String> pairs = new HashSet<>();

    for (RemoteServerConfiguration conf : allServerConfigurations) {
      try {
        URL url = conf.getUrl().toURL();
        String signature = url.getProtocol() + url.getHost() + url.getPort();
        if (pairs.add(signature)) {
          unique.add(conf);
        }
      } catch (MalformedURLException e) {
        log.trace("Invalid remote url: {}", conf.getUrl());
      }
    }
    return unique;
  }

  @NotNull
  private static List<RemoteServerConfiguration> getAllRemoteServers() {
    RemoteServerConfigurations remoteServerConfigurations = RemoteServerConfigurations.getInstance();
    Set<RemoteServerConfiguration> allServerConfigurations = new LinkedHashSet<>();
    for (IdeModule module : getRemotingModules()) {
      List<RemoteServerConfiguration> remoteServers = remoteServerConfigurations.getRemoteServersForModule(module);
      for (RemoteServerConfiguration configuration : remoteServers) {
        if (configuration.getUrl() == null) {
          continue;
        }
        allServerConfigurations.add(configuration);
      }
    }
    return new ArrayList<>(allServerConfigurations);
  }

  static AdditionalMetricsPropertiesProvider getPropertiesProvider() {
    // A method reference, so the properties are computed fresh each time the provider is asked.
    return RemotingMetrics::collectProperties;
  }

  private static Map<String, Object> getJavaVersionProperties() {
    Map<String, Object> properties = new HashMap<>();
    properties.put(MixPanelProperties.METRICS_KEY_IDE_JVM_VERSION, System.getProperty("java.version"));
    properties.put(MixPanelProperties.METRICS_KEY_IDE_JVM_GENERATION, StatisticsNormalizationUtil.normalizeJavaMajor(System.getProperty("java.version")));
    properties.put(MixPanelProperties.METRICS_KEY_IDE_JVM_VENDOR, System.getProperty("java.vendor"));
    return properties;
  }

  private static Map<String, Object> getRemotingStats() {
    Map<String, Object> data = new HashMap<>();

    JRebelClientAdapter clientAdapter = JRebelClientAdapter.getInstance();
    data.put(MixPanelProperties.REMOTE_SYNC_AUTOMATICALLY, clientAdapter.getClientSettings().isRemoteSyncOnBuild().getMetricValue());
    data.put(MixPanelProperties.REMOTE_SERVERS_TOTAL, RemoteServerConfigurations.getInstance().getInstanceServers().size());
    data.put(MixPanelProperties.REMOTE_SERVERS_ACTIVE, RemoteServerConfigurations.getInstance().getSyncEnabledInstanceServers().size());

    // A module can count in both totals, once as JRebel-enabled and once as remote-enabled.
    List<IdeModule> modules = IdeInstance.getInstance().getModules();
    int countJREnabled = 0;
    int countRSEnabled = 0;
    for (IdeModule module : modules) {
      if (module.isJRebelEnabled()) {
        countJREnabled++;
      }
      if (module.isRemoteServerSupportEnabled()) {
        countRSEnabled++;
      }
    }
    log.trace("found " + countJREnabled + " JRebel modules");
    log.trace("found " + countRSEnabled + " remote modules");
    data.put(MixPanelProperties.METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES, countRSEnabled);
    data.put(MixPanelProperties.METRICS_KEY_NUMBER_OF_JR_MODULES, countJREnabled);
    return data;
  }

  /**
   * Gather metrics to be sent to remote servers.
   *
   * @return a MessagingCallbackProvider instance.
   */
  static MessagingCallbackProvider getMessagingCallbackProvider() {
    // The shared SyncCounter instance is reused, while a new SyncTimer is built on every call.
    return () -> new MessageInterceptor[] {SyncCounter.getInstance().getMessagingCallback(), new SyncTimer().getMessagingCallback()};
  }

  private static Map<String, Object> getRemoteProjectStats() {
    // Only Eclipse reports this; for any other product the result is empty.
    if (!Product.ECLIPSE.equals(JRebelClientAdapter.getInstance().getClientSettings().getProduct())) {
      log.trace("Cant send project remote server conf stats, as it's not eclipse, but {}", JRebelClientAdapter.getInstance().getClientSettings().getProduct());
      return Collections.emptyMap();
    }

    List<IdeModule> remotingModules = getRemotingModules();

    int totalSyncCount = SyncCounter.getInstance().getTotalSyncCount();
    if (!remotingModules.isEmpty() || totalSyncCount != 0) {
      RemoteServerConfigurations remoteServerConfigurations = RemoteServerConfigurations.getInstance();

      int explicitProjects = 0;
      for (IdeModule module : remotingModules) {
        RemoteServerConfigurations.ServerSelection assignment = remoteServerConfigurations.getServerSelection(module);
        if (RemoteServerConfigurations.ServerSelection.EXPLICIT_INSTANCE.equals(assignment)) {
          explicitProjects++;
        }
      }
      log.trace("Explicit projects: {}, SyncCount: {}", explicitProjects, totalSyncCount);

      Map<String, Object> properties = new HashMap<>();
      // For example, two remote modules with none explicit and zero syncs give an empty map. Zero
      // explicit modules with three syncs send a count of 0.
      if (explicitProjects > 0 || totalSyncCount > 0) {
        properties.put(MixPanelProperties.METRICS_KEY_PROJECTS_EXPLICIT_CONFIG_COUNT, explicitProjects);
      }
      return properties;
    }
    else {
      log.trace("Cant send project remote server conf stats. Remote projects count: {}, total sync count: {}",
        remotingModules.size(), totalSyncCount);
      return Collections.emptyMap();
    }
  }

  private static List<IdeModule> getRemotingModules() {
    List<IdeModule> remotingModules = new ArrayList<>();
    for (IdeModule module : IdeInstance.getInstance().getModules()) {
      if (module.isRemoteServerSupportEnabled()) {
        remotingModules.add(module);
      }
    }
    return remotingModules;
  }

  /**
   * On a key clash, a later putAll replaces the value but keeps the key's first position. So the
   * IDE JVM properties override any same-named client-settings or earlier entries.
   */
  static Map collectProperties() {
    Map<String, Object> properties = new LinkedHashMap<>();
    properties.putAll(SyncCounter.getInstance().getProps());
    properties.putAll(new SyncTimer().getProps());
    properties.putAll(getRemoteProjectStats());
    properties.putAll(JRebelClientAdapter.getInstance().getClientSettings().getMetricsProperties());
    properties.putAll(getRemotingStats());
    properties.putAll(getJavaVersionProperties());
    return properties;
  }

  /**
   * Common metrics keys.
   */
  private interface MixPanelProperties {
      String REMOTE_SYNC_AUTOMATICALLY = "remote.sync-automatically";
      String REMOTE_SERVERS_TOTAL = "remote.servers-total";
      String REMOTE_SERVERS_ACTIVE = "remote.servers-active";
      String METRICS_KEY_NUMBER_OF_JR_MODULES = "ide.projects-with-jrebel";
      String METRICS_KEY_REMOTE_DOCKER = "remote.docker";
      String METRICS_KEY_REMOTE_VAGRANT = "remote.vagrant";

      String METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES = "remote.projects";
      //count of projects configured individually
      String METRICS_KEY_PROJECTS_EXPLICIT_CONFIG_COUNT = "remote.projects-explicit-config-count";
      String METRICS_KEY_REMOTE_INSTALLATION_GUID = "remote-installation-guid";
      String METRICS_KEY_IDE_JVM_VERSION = "ide.jvm.version";
      String METRICS_KEY_IDE_JVM_GENERATION = "ide.jvm.generation";
      String METRICS_KEY_IDE_JVM_VENDOR = "ide.jvm.vendor";
  }

}
