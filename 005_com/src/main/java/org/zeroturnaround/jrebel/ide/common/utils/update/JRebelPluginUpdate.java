/*
 * Checks an update endpoint for a newer JRebel plugin version and posts a limited number of IDE
 * notifications for each version. startNewVersionCheck runs checkForNewVersion on a daemon thread.
 * That method validates the installed version, fetches the update-site version over HTTP with
 * installation headers, and asks canShowNotification whether to announce it. The last announced
 * version and its announcement count are kept as strings in IdeInstance storage, and save updates
 * them before the notification is built and sent. Three RebelConf properties, read at class load,
 * can override the fetched version, the snapshot flag and the show decision.
 */
package org.zeroturnaround.jrebel.ide.common.utils.update;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.IdeInstance;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpGet;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.bundled.org.apache.http.util.EntityUtils;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.common.util.HtmlUtils;

public class JRebelPluginUpdate {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelPluginUpdate.class);

  /**
   * Request headers describing the installation. createRequest fills each one from
   * IdeInstallationDTO.
   */
  private static final String HEADER_PLATFORM_NAME       = "x-rebel-platform-name";
  private static final String HEADER_PLATFORM_VERSION    = "x-rebel-platform-version";
  private static final String HEADER_PRODUCT_NAME        = "x-rebel-product-name";
  private static final String HEADER_PRODUCT_VERSION     = "x-rebel-product-version";
  private static final String HEADER_PLUGIN_VERSION      = "x-rebel-plugin-version";

  /**
   * Queried with a plain GET. The body of a 200 response is taken whole as the version string.
   */
  private static final String NEW_VERSION_ENDPOINT       = "http://update.vendor.example/jrebel/";

  // How many times the same update site version may be announced
  private static final int NOTIFICATION_LIMIT_FOR_SAME_VERSION = 2;

  /**
   * Storage key for Version.toString() of the last update-site version that was passed to save.
   */
  static final String KEY_LAST_KNOWN_UPDATE_SITE_VERSION = "com.talnolio.jrebel.update.LastKnownVersionOnUpdateSite";

  /**
   * Storage key for the number of times that version has been announced, stored as a decimal
   * string. It is reset to 1 when a newer version is seen.
   */
  static final String KEY_UPDATE_NOTIFICATION_COUNT      = "com.talnolio.jrebel.update.UpdateNotificationCount";

  /**
   * For testing purposes, the returned update site version is always what we
   * set in there.
   */
  private static final String TEST_CUSTOM_UPDATE_VERSION = RebelConf
                                                             .getProperty("rebel.ide.test.update_site_version");

  /**
   * When set, this replaces jrebelVersion.isSnapshot(). It is parsed with Boolean.parseBoolean, so
   * only "true", in any case, gives true.
   */
  private static final String TEST_IS_SNAPSHOT           = RebelConf
                                                             .getProperty("rebel.ide.test.is_snapshot_plugin");

  /**
   * When true, canShowNotification approves every check and save still runs. For an unchanged
   * version the stored count then keeps growing past the limit.
   */
  private static final Boolean TEST_SHOW_ALWAYS          = RebelConf.getBooleanOrDefault(
                                                             "rebel.ide.test.always_show_update", false);

  private final IdeInstallationDTO ideInstallationDTO;

  public JRebelPluginUpdate(@NotNull IdeInstallationDTO ideInstallationDTO) {
    this.ideInstallationDTO = ideInstallationDTO;
  }

  /**
   * Starts a background thread to check for new version, and posts an update
   * notification
   */
  public void startNewVersionCheck() {
    log.trace("Got params product: {}", ideInstallationDTO);

    // The HTTP call blocks, so it runs off the caller's thread. As a daemon, the thread does not
    // keep the JVM alive while a request is pending.
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        checkForNewVersion();
      }
    }, "rebel-ide-update-check");
    t.setDaemon(true);
    t.start();
  }

  void checkForNewVersion() {
    // Returns before any network request when the installed version's text fails the format check.
    if (!Version.isValidVersionFormat(ideInstallationDTO.jrebelVersion.toString())) {
      log.warn("Not showing notification because current jrebel version is unexpected: {}",
          ideInstallationDTO.jrebelVersion.toString());
      return;
    }

    String updateSiteVersionAsString = getUpdateSiteVersion();
    log.trace("Got version {} from update site", updateSiteVersionAsString);

    if (updateSiteVersionAsString == null) {
      // Already logged
      return;
    }

    // Non-null text is still validated, because the endpoint body is used exactly as received.
    if (!Version.isValidVersionFormat(updateSiteVersionAsString)) {
      log.debug("Got invalid version from update site: {}", updateSiteVersionAsString);
      return;
    }

    Version updateSiteVersion = new Version(updateSiteVersionAsString);

    // Both stored values are read before the decision, and save later uses these same snapshots.
    Version lastCheckedVersion = getLastCheckedVersion();
    int notificationCountForLastVersion = getUpdateNotificationCount();

    log.trace("lastCheckedVersion: {} notificationCount: {}", lastCheckedVersion,
        notificationCountForLastVersion);

    if (!canShowNotification(updateSiteVersion, lastCheckedVersion, notificationCountForLastVersion)) {
      log.trace("Not showing notification");
      return;
    }

    // State is saved before the notification is built, so the check still counts as an
    // announcement even if sending fails.
    save(updateSiteVersion, lastCheckedVersion, notificationCountForLastVersion);

    HtmlMessageProducer notification = createNotificationMessage(updateSiteVersion);

    sendNotification(notification);
  }

  @Nullable
  Version getLastCheckedVersion() {
    // Returns null when nothing has been stored yet, which canShowNotification treats as the first
    // run.
    String lastCheckedVersionString = IdeInstance.getInstance().storage()
        .getString(KEY_LAST_KNOWN_UPDATE_SITE_VERSION);
    Version lastCheckedVersion = null;
    if (lastCheckedVersionString != null) {
      lastCheckedVersion = new Version(lastCheckedVersionString);
    }
    return lastCheckedVersion;
  }

  int getUpdateNotificationCount() {
    String notificationCountForLastVersionString = IdeInstance.getInstance().storage()
        .getString(KEY_UPDATE_NOTIFICATION_COUNT);
    // A missing or empty stored value counts as zero announcements.
    if (notificationCountForLastVersionString == null || notificationCountForLastVersionString.isEmpty()) {
      notificationCountForLastVersionString = "0";
    }
    return Integer.parseInt(notificationCountForLastVersionString);
  }

  private void save(Version updateSiteVersion, @Nullable Version lastCheckedVersion, int notificationCountForLastVersion) {
    // A first or newer version restarts the count at 1. An equal version only increments the
    // stored count. Example: seeing the same version with a stored count of 1 stores 2.
    if (lastCheckedVersion == null || lastCheckedVersion.isBefore(updateSiteVersion)) {
      log.trace("Found new version");
      setLastKnownUpdateSiteVersion(updateSiteVersion);
      setUpdateNotificationCount(1);
    } else {
      log.trace("Got same old version from update site");
      setUpdateNotificationCount(notificationCountForLastVersion + 1);
    }
  }

  void setLastKnownUpdateSiteVersion(@Nullable Version version) {
    // A null version is ignored, and the stored value is left as it was.
    if (version != null) {
      IdeInstance.getInstance().storage()
          .setString(KEY_LAST_KNOWN_UPDATE_SITE_VERSION, version.toString());
    }
  }

  void setUpdateNotificationCount(int notificationCount) {
    IdeInstance.getInstance().storage()
        .setString(KEY_UPDATE_NOTIFICATION_COUNT, String.valueOf(notificationCount));
  }

  HtmlMessageProducer createNotificationMessage(Version updateSiteVersion) {
    // Snapshot builds point the update link at the nightly target and all other builds at the
    // release target.
    String updateLink = ideInstallationDTO.isSnapshot() ? "openUpdatePageNightly" : "openUpdatePageRelease";

    // Layout: the version and an update link, a blank line, then a "what's new" link and a dismiss
    // link separated by four spaces. The dismiss link uses the same NotificationType whose command
    // this notification is sent with.
    String body = String.format("JRebel %s is now available. %s<br><br>%s%s%s",
        updateSiteVersion.toString(),
        HtmlUtils.link(updateLink, "Update now"),
        HtmlUtils.link(ideInstallationDTO.platform.whatsNewUrl, "See what's new"),
        HtmlUtils.whiteSpace(4),
        HtmlUtils.link(NotificationType.NEW_PLUGIN_VERSION_AVAILABLE.command, "Don't show this again"));

    return new HtmlMessageProducer("New JRebel available", body);
  }

  private static void sendNotification(HtmlMessageProducer notification) {
    // Sent once, in the IDE area, at INFO level, and typed NEW_PLUGIN_VERSION_AVAILABLE.
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
        .setMessage(notification)
        .setType(NotificationType.NEW_PLUGIN_VERSION_AVAILABLE)
        .send();
  }

  /**
   * The main logic of deciding when to show / not to show version update
   * notification happens here.
   */
  boolean canShowNotification(@NotNull Version updateSiteVersion, @Nullable Version lastCheckedVersion,
      int notificationCountForLastVersion) {
    // This override is checked before any version comparison, so it ignores both the stored count
    // and the installed version.
    if (TEST_SHOW_ALWAYS) {
      return true;
    }

    // Only an update-site version strictly newer than the installed one can be announced. An equal
    // or older site version always gives false.
    if (ideInstallationDTO.jrebelVersion.isBefore(updateSiteVersion)) {
      // Got new version

      if (lastCheckedVersion == null) {
        // Always show on first ever run
        log.trace("Showing notification because first time checking and got new version");
        return true;
      }

      // With a limit of 2: the first sighting stores count 1, the next check finds 1 < 2 and shows
      // again, storing 2, and a third check finds 2 and falls through to false.
      if (lastCheckedVersion.equals(updateSiteVersion)
          && notificationCountForLastVersion < NOTIFICATION_LIMIT_FOR_SAME_VERSION) {

        log.trace("Showing notification because haven't hit limit of notifications for same version yet");
        return true;
      }

      // A stored version newer than the site's version also ends in false, since neither this test
      // nor the equality test matches.
      if (lastCheckedVersion.isBefore(updateSiteVersion)) {
        // Got entirely new version
        log.trace("Showing notification because it's entirely new version");
        return true;
      }

    } else {
      log.trace("Not showing notification because we have newer version");
    }
    return false;
  }

  @Nullable
  protected String getUpdateSiteVersion() {
    // The test override skips the network request entirely.
    if (TEST_CUSTOM_UPDATE_VERSION != null) {
      return TEST_CUSTOM_UPDATE_VERSION;
    }

    // The client is created outside the try block, so the finally clause can always close it.
    CloseableHttpClient client = createHttpClient(NEW_VERSION_ENDPOINT);
    try {
      HttpResponse response = client.execute(createRequest());

      int statusCode = response.getStatusLine().getStatusCode();
      log.trace("Got status code {}", statusCode);
      // A non-200 status gives null with only a trace log, unlike exceptions, which are logged as
      // warnings.
      if (statusCode != 200)
        return null;

      // The body is returned without trimming, so any surrounding whitespace reaches the format
      // check.
      return EntityUtils.toString(response.getEntity());
    } catch (Exception e) {
      log.warn("Couldn't query update site for new version", e);
      return null;
    } finally {
      try {
        // Failures while closing are swallowed so they cannot replace the value already being
        // returned.
        client.close();
      } catch (IOException e) {
      }
    }
  }

  HttpGet createRequest() {
    HttpGet request = new HttpGet(NEW_VERSION_ENDPOINT);
    request.addHeader(HEADER_PLATFORM_NAME, ideInstallationDTO.platform.name);
    request.addHeader(HEADER_PLATFORM_VERSION, ideInstallationDTO.platformVersion);
    request.addHeader(HEADER_PRODUCT_NAME, ideInstallationDTO.productName);
    request.addHeader(HEADER_PRODUCT_VERSION, ideInstallationDTO.productVersion);
    request.addHeader(HEADER_PLUGIN_VERSION, ideInstallationDTO.jrebelVersion.toString());
    return request;
  }

  private CloseableHttpClient createHttpClient(String url) {
    ProxySettings proxySettings = null;
    try {
      // The proxy is chosen for the target URL from the client settings. A malformed URL leaves
      // proxySettings null, and the builder receives that null unchanged.
      proxySettings = JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(new URL(url));
    } catch (MalformedURLException e) {
      log.warn("Invalid url: {}", url, e);
    }

    return new HttpClientBuilder().withProxySettings(proxySettings).build();
  }

  /**
   * Immutable description of the IDE installation. Its fields are private but are read directly by
   * the enclosing class.
   */
  public static class IdeInstallationDTO {
    private final Platform platform;
    private final String platformVersion;
    private final String productName;
    private final String productVersion;
    private final Version jrebelVersion;

    public IdeInstallationDTO(@NotNull Platform platform, @NotNull String platformVersion,
                              @NotNull String productName, @NotNull String productVersion, 
                              @NotNull Version jrebelVersion) {
      this.platform = platform;
      this.platformVersion = platformVersion;
      this.productName = productName;
      this.productVersion = productVersion;
      this.jrebelVersion = jrebelVersion;
    }

    /**
     * The test property takes precedence over the installed version's own snapshot flag.
     */
    private boolean isSnapshot() {
      if (TEST_IS_SNAPSHOT != null) {
        return Boolean.parseBoolean(TEST_IS_SNAPSHOT);
      }

      return jrebelVersion.isSnapshot();
    }

    @Override
    public String toString() {
      return "IdeInstallationDTO [platform=" + platform + ", platformVersion=" + platformVersion
          + ", productName=" + productName + ", productVersion=" + productVersion + ", jrebelVersion="
          + jrebelVersion + "]";
    }
  }

  /**
   * name is sent in the platform-name header, and whatsNewUrl is the target of the "See what's
   * new" link.
   */
  public enum Platform {
    ECLIPSE("eclipse", "https://vendor.example/software/jrebel/whats-new/eclipse"),

    INTELLIJ("intellij", "https://vendor.example/software/jrebel/whats-new/intellij"),

    NETBEANS("netbeans", "https://vendor.example/software/jrebel/whats-new/netbeans");

    final String name;
    final String whatsNewUrl;

    private Platform(String name, String whatsNewUrl) {
      this.name = name;
      this.whatsNewUrl = whatsNewUrl;
    }
  }
}
