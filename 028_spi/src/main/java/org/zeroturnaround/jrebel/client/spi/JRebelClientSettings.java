/*
 * Abstract base for IDE-specific client settings. Subclasses supply the IDE identity, product,
 * proxy and agent choices, and this class builds build strings, a metrics map, user metadata and a
 * per-product temp folder from them. Install, EULA and IDE-version values are kept in the shared
 * PreferencesWrapper singleton under fixed keys, so the static accessors read and write one store
 * whatever instance is in use. On/off switches come from RebelConf with explicit defaults. The
 * config client version is read once, from a classpath properties file, when an instance is built.
 */
package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.http.ProxyProvider;
import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public abstract class JRebelClientSettings {

  private static final String PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";

  private static final String PROPERTY_REBEL_ACTIVATION_EULA_AGREED =
      "rebel.activation.eula.agreed";
  private static final String PROPERTY_IDE_RECENT_INSTALLED_VERSION =
      "rebel.ide.recent.installed.version";
  private static final String PROPERTY_IDE_NEWEST_INSTALLED_VERSION =
      "rebel.ide.newest.installed.version";
  private static final String PROPERTY_IDE_CONSOLE_LOG = "rebel.ide.console_log";

  private final String configClientVersion;

  public JRebelClientSettings() {
    // Runs during construction, where getClass() is already the concrete subclass, so the resource
    // is looked up through that subclass's class loader. If the file or key is absent, the version
    // stays null for the object's lifetime.
    configClientVersion = loadPropertiesFrom("config-build.properties").getProperty("version");
  }

  /**
   * @return core version
   */
  public abstract String getCoreVersion();

  /**
   * @return IDE plugin version
   */
  public abstract String getIdePluginVersion();

  /**
   * @return Config Client build info line
   */
  public String getConfigClientString() {
    // Re-reads the file on every call instead of using the cached field. Absent keys are
    // concatenated as the text "null", for example "Config Client version: null, build null
    // (null)".
    Properties p = loadPropertiesFrom("config-build.properties");
    return "Config Client version: "
        + p.getProperty("version")
        + ", build "
        + p.getProperty("timestamp")
        + " ("
        + p.getProperty("revision")
        + ")";
  }

  /**
   * @return IDE plugin build string
   */
  public String getIdePluginBuild() {
    // The build string is simply the cached config client version, so both methods return null
    // together when the properties file lacks it.
    return getConfigVersion();
  }

  /**
   * @return configuration client artifact version
   */
  public String getConfigVersion() {
    return configClientVersion;
  }

  /**
   * @return IDE name
   */
  @NotNull
  public abstract String getIdeName();

  /**
   * @return IDE product
   */
  public abstract String getIdeProduct();

  /**
   * @return IDE version
   */
  public abstract String getIdeVersion();

  /**
   * @return IDE platform version
   */
  public abstract String getIdePlatformVersion();

  /**
   * @return total number of java projects in IDE
   */
  @Nullable
  public Integer getJavaProjectsCount() {
    // Null means the count is not reported; getMetricsProperties still adds the key with a null
    // value.
    return null;
  }

  /**
   * @return total number of java server configurations in IDE
   */
  @Nullable
  public Integer getJavaServersCount() {
    return null;
  }

  /** Sets the timestamp to the storage if it's missing. */
  public static void setFirstInstallTimestamp() {
    // The 0L default only applies when nothing is stored. Checking isPresent keeps an existing
    // timestamp, so repeated calls preserve the first install time.
    LongPreference firstInstall =
        PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, 0L);
    if (!firstInstall.isPresent()) {
      firstInstall.setValue(System.currentTimeMillis());
    }
  }

  public static void setEulaFlag(boolean eulaFlag) {
    // Writes under the same key that getEulaFlag reads, which reports false until a value has been
    // stored.
    PreferencesWrapper.getInstance()
        .getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false)
        .setValue(eulaFlag);
  }

  public static boolean getEulaFlag() {
    return PreferencesWrapper.getInstance()
        .getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false)
        .getValue();
  }

  /** @return recently installed Ide version, if it is stored */
  @Nullable
  public static Version getIdeRecentInstalledVersion() {
    String version =
        PreferencesWrapper.getInstance()
            .getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null)
            .getValue();

    // Stored as a string and parsed back into a Version. A missing preference yields null rather
    // than a default version.
    return version == null ? null : new Version(version);
  }

  /**
   * Sets {@code version} as recently installed Ide version to preferences.
   *
   * @param version version to set
   */
  public static void setIdeRecentInstalledVersion(@NotNull Version version) {
    // Persisted through toString so that the getter's new Version(String) can rebuild it.
    PreferencesWrapper.getInstance()
        .getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null)
        .setValue(version.toString());
  }

  /** @return the newest installed Ide version, if it is stored */
  @Nullable
  public static Version getIdeNewestInstalledVersion() {
    String version =
        PreferencesWrapper.getInstance()
            .getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null)
            .getValue();

    return version == null ? null : new Version(version);
  }

  /**
   * Sets {@code version} as the newest installed Ide version to preferences.
   *
   * @param version version to set
   */
  public static void setIdeNewestInstalledVersion(@NotNull Version version) {
    PreferencesWrapper.getInstance()
        .getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null)
        .setValue(version.toString());
  }

  @Nullable
  public static Long getFirstInstallTimestamp() {
    LongPreference pref =
        PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, 0L);

    // Returning null instead of the 0L default lets callers tell "never recorded" apart from a
    // stored timestamp.
    if (!pref.isPresent()) {
      return null;
    }

    return pref.getValue();
  }

  public abstract ProxyProvider getProxyProvider();

  @NotNull
  public abstract Product getProduct();

  public boolean isNotificationsEnabled() {
    // The config key is a disable switch, so it is negated: notifications stay on unless it is set
    // to true.
    return !RebelConf.getBooleanOrDefault("rebel.ide.disable_notifications", false);
  }

  public boolean isConsoleLogEnabled() {
    // Console logging defaults to on when the key is not configured.
    return RebelConf.getBooleanOrDefault(PROPERTY_IDE_CONSOLE_LOG, true);
  }

  public final void switchJRebelClientToGriffin() {
    // Template step: the config switch is checked before the subclass hook runs, so when it is
    // true the call does nothing.
    if (isAgentSwitchingDisabled()) {
      return;
    }

    switchJRebelClientToGriffinImpl();
  }

  private boolean isAgentSwitchingDisabled() {
    return RebelConf.getBooleanOrDefault("rebel.ide.external_agent.disable_autoswitch", false);
  }

  protected abstract void switchJRebelClientToGriffinImpl();

  @Nullable
  public abstract AgentSelection getAgentSelection();

  @Nullable
  public abstract String getExternalAgentPath();

  @NotNull
  public abstract SyncOnBuildState isRemoteSyncOnBuild();

  public enum AgentSelection {
    GRIFFIN,
    EXTERNAL;
  }

  public enum SyncOnBuildState {
    ENABLED(true),
    DISABLED(false),
    /**
     * Gives a three-state metric in which NOT_SUPPORTED reports null instead of true or false.
     */
    NOT_SUPPORTED(null),
    ;

    final Boolean metricValue;

    SyncOnBuildState(Boolean metricValue) {
      this.metricValue = metricValue;
    }

    public Boolean getMetricValue() {
      return metricValue;
    }
  }

  public Map<String, Object> getMetricsProperties() {
    // LinkedHashMap keeps insertion order, so metrics keys come out in the order they are put
    // below. It also accepts the null values that the count getters and abstract getters may
    // return.
    Map<String, Object> props = new LinkedHashMap<>();

    props.put("ide", getIdeName());
    props.put("ide-version", getIdeVersion());
    props.put("ide-product", getIdeProduct());
    props.put("ide.platform-version", getIdePlatformVersion());
    props.put("ide-plugin-version", getIdePluginVersion());

    props.put("ide.java-projects", getJavaProjectsCount());
    props.put("ide.java-servers", getJavaServersCount());

    return props;
  }

  @NotNull
  public File getIdeTempFolder() {
    return new File(JRebelConfiguration.getUserHomeDir(), getTempFolderName());
  }

  private String getTempFolderName() {
    Product product = getProduct();

    // Each product maps to a hidden folder under the user home; for example, INTELLIJ gives
    // userHome/.intellij_temp. Any product constant not listed here reaches the default branch and
    // throws.
    switch (product) {
      case ECLIPSE:
        return ".eclipse_temp";
      case NETBEANS:
        return ".nb_jrcpy";
      case INTELLIJ:
        return ".intellij_temp";
      case JDEVELOPER:
        return ".jdeveloper_temp";
      case STANDALONE:
        return ".standalone_temp";
      case VSCODE:
        return ".vscode_temp";
      default:
        throw new IllegalStateException("Unexpected product " + product);
    }
  }

  public UserMetadata getUserMetadata() {
    return new UserMetadata(
        RebelConf.getRebelUser(),
        getIdeName(),
        getIdeProduct(),
        getIdeVersion(),
        getIdePluginVersion());
  }

  public JRebelMetadata getJRebelMetadata() {
    // Only the agent name and plugin version are filled in; the last two fields are passed as
    // null.
    return new JRebelMetadata("jrebel-agent", getIdePluginVersion(), null, null);
  }

  public boolean getSuppressHttpUserAgentVersion() {
    return RebelConf.getBooleanOrDefault("rebel.http.suppress-user-agent-version", false);
  }

  protected Properties loadPropertiesFrom(String fileName) {
    Properties prop = new Properties();
    // try-with-resources closes the stream. A missing resource leaves the Properties empty, and a
    // load failure is swallowed, so callers see null from getProperty instead of an exception.
    try (InputStream is = getClass().getClassLoader().getResourceAsStream(fileName)) {
      if (is != null) {
        prop.load(is);
      }
    } catch (Exception e) {
      // ignore
    }
    return prop;
  }
}
