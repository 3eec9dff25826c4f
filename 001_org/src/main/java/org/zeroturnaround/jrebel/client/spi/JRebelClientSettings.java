/*
 * Describes the client and IDE environment that an adapter reports. It also holds static helpers
 * that keep install time, EULA agreement and IDE version state in persistent preferences through
 * PreferencesWrapper. Each adapter fills in the abstract getters, while the static methods need no
 * instance and can be called on their own. As a ProxyProvider it reports no proxy unless a
 * subclass overrides getProxyFor. Whether notifications are shown is fixed once, at class load,
 * from a configuration flag.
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

public abstract class JRebelClientSettings implements ProxyProvider {

  /**
   * Preference keys; changing any of these strings leaves values already stored under the old key
   * unread.
   */
  private static final String PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";
  private static final String PROPERTY_REBEL_ACTIVATION_EULA_AGREED = "rebel.activation.eula.agreed";
  private static final String PROPERTY_IDE_RECENT_INSTALLED_VERSION = "rebel.ide.recent.installed.version";
  private static final String PROPERTY_IDE_NEWEST_INSTALLED_VERSION = "rebel.ide.newest.installed.version";

  public static enum Product {
    ECLIPSE, INTELLIJ, NETBEANS, JDEVELOPER
  }

  /**
   * Read once during class initialisation, defaulting to false when the setting is absent, so
   * later changes to the setting are not picked up.
   */
  private static final boolean NOTIFICATIONS_DISABLED = RebelConf.getBooleanOrDefault("rebel.ide.disable_notifications", false);

  /**
   * @return Griffin or Legacy
   */
  @NotNull
  public abstract CoreType getCoreType();

  /**
   * @return Rebel Core version
   */
  public abstract String getCoreVersion();

  /**
   * @return JRebel plugin version
   */
  public abstract String getIdePluginVersion();

  /**
   * @return IntellijIDEA
   */
  @NotNull
  public abstract String getIdeName();

  /**
   * @return IntellijIDEA-IU
   */
  public abstract String getIdeProduct();

  /**
   * @return 138.973
   */
  public abstract String getIdeVersion();

  /**
   * @return 14.0
   */
  public abstract String getIdePlatformVersion();

  public static void setFirstInstallTimestamp() {
    LongPreference firstInstall = PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, null);
    // A value is written only when none is present yet, so repeated calls keep the time of the
    // first call, in milliseconds since the epoch.
    if (!firstInstall.isPresent()) {
      firstInstall.setValue(System.currentTimeMillis());
    }
  }

  public static void setEulaFlag(boolean eulaFlag) {
    PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).setValue(eulaFlag);
  }

  public static boolean getEulaFlag() {
    // Passes false as the default for a flag that was never stored.
    return PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).getValue();
  }

  @Nullable
  public static Version getIdeRecentInstalledVersion() {
    final String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).getValue();
    // When the stored string is null, null is returned instead of building a Version.
    return version == null ? null : new Version(version);
  }

  public static void setIdeRecentInstalledVersion(@NotNull Version version) {
    // Stored as the Version's string form, which the getter parses back with the Version
    // constructor.
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_RECENT_INSTALLED_VERSION, null).setValue(version.toString());
  }

  @Nullable
  public static Version getIdeNewestInstalledVersion() {
    final String version = PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).getValue();
    // Same null handling as the recent-version getter, under its own key.
    return version == null ? null : new Version(version);
  }


  public static void setIdeNewestInstalledVersion(@NotNull Version version) {
    PreferencesWrapper.getInstance().getStringPref(PROPERTY_IDE_NEWEST_INSTALLED_VERSION, null).setValue(version.toString());
  }

  @Nullable
  public static Long getFirstInstallTimestamp() {
    // Returns a boxed value, so callers must check for null before unboxing.
    return PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, null).getValue();
  }

  @Override
  @Nullable
  public ProxySettings getProxyFor(@NotNull URL url) {
    // Default: no proxy for any URL; a subclass overrides this to supply one.
    return null;
  }

  @Nullable
  public abstract Product getProduct();

  public boolean isNotificationsEnabled() {
    // Inverse of the flag read at load time; subclasses may override it.
    return !NOTIFICATIONS_DISABLED;
  }

  public enum AgentSelection {
      GRIFFIN,
      LEGACY,
      EXTERNAL
  }

  public void switchJRebelClientToGriffin() {

  }

  @Nullable
  public abstract AgentSelection getAgentSelection();

  /**
   * Returns the external agent path, or null if none is configured.
   */
  @Nullable
  public abstract String getExternalAgentPath();

}
