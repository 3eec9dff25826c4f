/*
 * Keeps the IDE plugin's settings: the property keys, instance defaults for product, core type and
 * agent choice, and static helpers that store machine-wide values in the PreferencesWrapper
 * singleton. Those stored values are the first install time, the EULA flag, and the most recent
 * and newest plugin versions. Each helper fetches its preference by key on every call, so reads
 * and writes on the same key share one stored value. It also serves as the ProxyProvider. Whether
 * notifications are enabled comes from RebelConf and is read once.
 */
package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.CoreType;

import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public class JRebelClientSettings implements ProxyProvider {
  public static final String PROPERTY_REBEL_ENV_IDE = "rebel.env.ide";
  public static final String PROPERTY_REBEL_ENV_IDE_PRODUCT = "rebel.env.ide.product";
  public static final String PROPERTY_REBEL_ENV_IDE_VERSION = "rebel.env.ide.version";
  public static final String PROPERTY_REBEL_VERSION = "rebel.version";
  public static final String PROPERTY_REBEL_ENV_IDE_PLUGIN_VERSION = "rebel.env.ide.plugin.version";

  /**
   * These private keys name preference entries that only the static accessors below use, while the
   * public keys are passed to getProperty; CommonStartup, for example, reads
   * PROPERTY_REBEL_VERSION.
   */
  private static final String PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";
  private static final String PROPERTY_REBEL_ACTIVATION_EULA_AGREED = "rebel.activation.eula.agreed";
  private static final String PROPERTY_IDE_RECENT_INSTALLED_VERSION = "rebel.ide.recent.installed.version";
  private static final String PROPERTY_IDE_NEWEST_INSTALLED_VERSION = "rebel.ide.newest.installed.version";

  /**
   * Determines source of agent
   */
  public static enum AgentSelection {
    /**
     * CommonStartup.shouldSwitchToGriffinAgent treats any non-null selection other than this
     * constant as a reason to switch agents.
     */
    GRIFFIN,

    /**
     * Uses plugin internal JRebel
     */
    LEGACY,

    /**
     * Uses user installed JRebel to path
     */
    EXTERNAL;
  }

  /**
   * Read once when the class initialises, with a default of false, so later changes to
   * rebel.ide.disable_notifications are not seen by isNotificationsEnabled.
   */
  private static final boolean NOTIFICATIONS_DISABLED = RebelConf.getBooleanOrDefault("rebel.ide.disable_notifications", false);

  @Nullable
  public Product getProduct() {
    return null;
  }

  public String getProperty(String key) {
    return null;
  }

  public boolean isUsingNetworkProxyForLicensing() {
    return true;
  }

  public CoreType getCoreType() {
    return CoreType.LEGACY;
  }

  public String getCoreVersion() {
    return "";
  }

  /**
   * If not already set, saves current time as first installation timestamp.
   */
  public static void setFirstInstallTimestamp() {
    // The null default lets isPresent tell "never stored" apart from a stored time, so repeated
    // calls keep the first recorded time rather than moving it forward.
    LongPreference firstInstall = PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, null);
    if (!firstInstall.isPresent()) {
      firstInstall.setValue(System.currentTimeMillis());
    }
  }

  public static void setEulaFlag(boolean eulaFlag) {
    // The false default only affects reads: getEulaFlag returns false until this is first called.
    PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).setValue(eulaFlag);
  }

  public static boolean getEulaFlag() {
    return PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).getValue();
  }

  /**
   * @return the most recently used JRebel IDE plugin version saved to preferences, or null if none was saved.
   */
  @Nullable
  public static Version getIdeRecentInstalledVersion() {
    // Versions are stored as Version.toString text and parsed back here; the null default means a
    // missing entry yields null rather than a Version.
    String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).getValue();
    return version == null ? null : new Version(version);
  }

  public static void setIdeRecentInstalledVersion(@NotNull Version version) {
    // Overwrites unconditionally, unlike the newest version, which its caller compares before
    // writing.
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).setValue(version.toString());
  }

  /**
   * @return the newest plugin version ever installed on this machine.
   */
  @Nullable
  public static Version getIdeNewestInstalledVersion() {
    String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).getValue();
    return version == null ? null : new Version(version);
  }

  public static void setIdeNewestInstalledVersion(@NotNull Version version) {
    // No comparison happens here; CommonStartup.writePluginVersionToPrefs calls this only when the
    // stored value is absent or older.
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).setValue(version.toString());
  }

  /**
   * @return the timestamp when it was first time started on this machine. Null if never started.
   */
  @Nullable
  public static Long getFirstInstallTimestamp() {
    // The boxed Long lets a missing entry come back as null, which shouldSwitchToGriffinAgent
    // checks.
    return PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, null).getValue();
  }

  @Nullable
  @Override
  public ProxySettings getProxyFor(@NotNull URL url) {
    return null;
  }

  public boolean isNotificationsEnabled() {
    // Inverts the disable flag, so with no configuration this returns true.
    return !NOTIFICATIONS_DISABLED;
  }

  public void switchJRebelClientToGriffin() {
  }

  /**
   * @return agent selection
   */
  @Nullable
  public AgentSelection getAgentSelection() {
    return null;
  }

  /**
   * @return external agent path
   */
  @Nullable
  public String getExternalAgentPath() {
    return null;
  }
}
