/*
 * Builds and opens web links for the IDE plugin. Constant link bases are chosen by `Product`, and
 * helpers append license identity or `source` query parameters to them. `browse` first passes the
 * URL through `processTrackingUrl`, which strips a promotion parameter and records it as clicked
 * in preferences, and then opens the result. `browseAsync` skips that step and opens the raw URL
 * on a background thread. `createLink` feeds license email, uid and guid into
 * `addParametersToLink` and falls back to the bare base on any failure.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.http.client.utils.URIBuilder;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.jrebel.client.licensing.HeadlessTrialAPI;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;

public class WebLink {

  private final static Log log = JRebelClientAdapter.getInstance().getLogger(WebLink.class);
  /**
   * A single worker thread opens queued links one at a time, in submission order, without blocking
   * the caller.
   */
  private static final ExecutorService linkOpenExecutor = ExecutorUtil.newSingleThreadExecutor("rebel-OpeningLink-%d");

  // JRebel (General Info) links
  public final static String JREBEL_EULA                  = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/eula/";
  public final static String JREBEL_RENEW_LICENSE         = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/buy/";
  public final static String LICENSE_SERVER_GETTING_STARTED = "http://manuals.vendor.example/license-server/";

  // JRebel trial plugin support links
  private final static String JREBEL_EXTEND_TRIAL         = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/trial-ended/";
  private final static String JREBEL_BUY_A_LICENSE        = "https://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/buy/";

  // Configuration Wizard links
  private final static String WHATS_NEXT_ECLIPSE          = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/eclipse/#server-configuration";
  private final static String WHATS_NEXT_INTELLIJ         = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/intellij/#server-configuration";
  private final static String WHATS_NEXT_NETBEANS         = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/netbeans/#server-configuration";
  private final static String WHATS_NEXT_JDEVELOPER       = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/jdeveloper/#server-configuration";
  private final static String WHATS_NEXT_STANDALONE       = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/standalone/#server-configuration";

  // Offline licensing links
  public final static String LICENSE_SERVER_OFFLINE       = "http://manuals.vendor.example/license-server/configuration/client-configuration.html#offline-seats";
  private final static String LICENSE_SERVER_OFFLINE_STANDALONE   = "http://manuals.vendor.example/license-server/configuration/client-configuration.html#offline-seat-with-standalone-configuration";
  private final static String LICENSE_SERVER_OFFLINE_ECLIPSE      = "http://manuals.vendor.example/license-server/configuration/client-configuration.html#eclipse";
  private final static String LICENSE_SERVER_OFFLINE_INTELLIJ     = "http://manuals.vendor.example/license-server/configuration/client-configuration.html#intellij-idea";
  private final static String LICENSE_SERVER_OFFLINE_NETBEANS     = "http://manuals.vendor.example/license-server/configuration/client-configuration.html#netbeans";

  public static void browse(final String url) {
    // The tracking step runs on the caller's thread, so the clicked flag is stored before the
    // browser opens.
    BrowserUtil.silentOpenLink(processTrackingUrl(url));
  }

  public static void browseAsync(final String url) {
    // The tracking step is skipped here, so a promotion parameter stays in the opened URL and is
    // never marked clicked.
    linkOpenExecutor.execute(() -> BrowserUtil.silentOpenLink(url));
  }

  public static String processTrackingUrl(String url) {
    try {
      log.debug("processTrackingUrl " + url);
      if (url.contains("?promotion.")) {
        String trimmedKey = url.substring(url.indexOf('?') + 1);
        markClicked(trimmedKey);
        return url.substring(0, url.indexOf('?'));
      }
      else if (url.contains("&promotion.")) {
        String trimmedKey = url.substring(url.lastIndexOf('&') + 1);
        markClicked(trimmedKey);
        return url.substring(0, url.lastIndexOf('&'));
      }
    }
    catch (Exception ex) {
      // Any exception, such as a `NullPointerException` for a null url, is logged and the input is
      // returned unchanged.
      log.error(ex);
    }

    return url;
  }

  private static void markClicked(String key) {
    // The preference key is the raw parameter text, including any `"=value"` part, followed by
    // `".clicked"`.
    PreferencesWrapper.getInstance().getPrefs().putBoolean(key + ".clicked", true);
  }

  /**
   * @return extend trial URL
   */
  public static String getJrebelExtendTrialLink(LicensingStatus status) {
    return createLink(status, JREBEL_EXTEND_TRIAL);
  }

  private static String createLink(LicensingStatus status, String linkBase) {
    // Without license data the base link is returned with no parameters.
    if (status == null || status.license == null) {
      return linkBase;
    }

    try {
      // Insertion order is kept, so the parameters are appended as email, uid, guid.
      Map<String, String> parameters = new LinkedHashMap<String, String>();
      parameters.put("email", status.license.getEMail());
      parameters.put("uid", status.license.getUid());
      parameters.put("guid", status.license.getGuid());

      return WebLink.addParametersToLink(linkBase, parameters);
    }
    catch (Exception e) {
      // `addParametersToLink` only catches `URISyntaxException`, so any other failure from the
      // license getters or the builder lands here and yields the plain base.
      return linkBase;
    }
  }

  public static String getJrebelBuyALicenseLink(LicensingStatus status) {
    return createLink(status, JREBEL_BUY_A_LICENSE);
  }

  public static String getOfflineRegistrationLink(Product product) {
    // A detected Eclipse optimizer takes precedence over the product, so the switch below is not
    // reached.
    if (OptimizerUtil.getEclipseOptimizerVersion() != null) {
      return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=optimizer";
    }

    switch (product) {
      case ECLIPSE:
        return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=eclipse-config";
      case INTELLIJ:
        return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=intellij-config";
      case NETBEANS:
        return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=netbeans-config";
      case STANDALONE:
        return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=ConfigurationWizard";
      default:
        // Products without their own case, e.g. `JDEVELOPER`, use their enum name as the source
        // value.
        return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=" + product.name();
    }
  }

  /**
   * This link points to a landing page with specific usage instructions depending on the currently used IDE.
   */
  public static String getWhatNextLink(Product product) {
    switch (product) {
      case ECLIPSE:
        return WHATS_NEXT_ECLIPSE;
      case INTELLIJ:
        return WHATS_NEXT_INTELLIJ;
      case NETBEANS:
        return WHATS_NEXT_NETBEANS;
      case STANDALONE:
        return WHATS_NEXT_STANDALONE;
      case JDEVELOPER:
        return WHATS_NEXT_JDEVELOPER;
      default:
        // Products without a quickstart page get null, so callers must check before opening.
        return null;
    }
  }

  /**
   * The page with the purchase options, marked with the IDE the user comes from, as the offline
   * registration link is.
   */
  public static String getViewPurchaseOptionsLink(Product product) {
    // E.g. `INTELLIJ` gives the base plus `"?source=INTELLIJ"`, while a null product gives the
    // plain base.
    return product == null ? JREBEL_RENEW_LICENSE : JREBEL_RENEW_LICENSE + "?source=" + product.name();
  }

  /**
   * The offline licensing link with instructions on how to use offline seat with JRebel. Instructions might vary depending on the IDE used.
   */
  public static String getOfflineLicenseServerLink(Product product) {
    switch (product) {
      case ECLIPSE:
        return LICENSE_SERVER_OFFLINE_ECLIPSE;
      case INTELLIJ:
        return LICENSE_SERVER_OFFLINE_INTELLIJ;
      case NETBEANS:
        return LICENSE_SERVER_OFFLINE_NETBEANS;
      case STANDALONE:
        return LICENSE_SERVER_OFFLINE_STANDALONE;
      default:
        // `JDEVELOPER` and any other product fall back to the general offline-seats section.
        return LICENSE_SERVER_OFFLINE;
    }
  }

  /**
   * Safely adds parameters to the link. Returns original link if we fail to parse this link as URL. If parameter with the same name already
   * existed than existing value will be replaced.
   */
  public static String addParametersToLink(@NotNull String link, @NotNull Map<String, String> parameters) {
    try {
      // The existing query of the link is parsed, so parameters with other names are kept
      // alongside the new ones.
      URIBuilder uri = new URIBuilder(link);

      for (Map.Entry<String, String> entry : parameters.entrySet()) {
        uri.setParameter(entry.getKey(), entry.getValue());
      }

      // `build()` can also throw `URISyntaxException`, which leads to the same fallback as a parse
      // failure.
      return uri.build().toString();
    }
    catch (URISyntaxException e) {
      // The failure is only logged at debug level, because the caller still receives the original
      // link.
      log.debug("Invalid url: '{}', params: '{}'", link, parameters, e);
    }

    return link;
  }
}
