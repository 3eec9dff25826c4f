/*
 * Builds the web addresses the IDE plugin opens and strips promotion tracking markers from them.
 * browse passes a URL through processTrackingUrl, which records a clicked flag in preferences for
 * a trailing promotion parameter and removes that parameter, then hands the result to
 * SystemUtils.silentBrowseLink. The trial and purchase links get the license's email, uid and guid
 * appended as URL-encoded query parameters. The other getters pick a fixed address for each
 * IDEContextType. Most vendor-site addresses are built once, at class initialisation, from a host
 * passed through MixPanelMetricsUtil.translateToStagingHost.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.jrebel.client.licensing.HeadlessTrialAPI;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;

public class WebLink {
  private final static Log log = JRebelClientAdapter.getInstance().getLogger(WebLink.class);

  public final static String JREBEL_EULA = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/eula/";
  public final static String JREBEL_RENEW_LICENSE = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/buy/";
  public final static String LICENSE_SERVER_GETTING_STARTED = "http://manuals.vendor.example/license-server/";
  public final static String JREBEL_DEMO_VIDEO_ECLIPSE = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/eclipse/#!/jrebel-demo-video";

  private final static String JREBEL_EXTEND_TRIAL = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/trial-ended/";
  private final static String JREBEL_BUY_A_LICENSE = "https://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/buy/";

  private final static String WHATS_NEXT_ECLIPSE = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/eclipse/#server-configuration";
  private final static String WHATS_NEXT_MYECLIPSE = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/myeclipse/#server-configuration";
  private final static String WHATS_NEXT_RAD = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/rad/#server-configuration";
  private final static String WHATS_NEXT_INTELLIJ = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/intellij/#server-configuration";
  private final static String WHATS_NEXT_NETBEANS = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/netbeans/#server-configuration";
  private final static String WHATS_NEXT_JDEVELOPER = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/jdeveloper/#server-configuration";
  private final static String WHATS_NEXT_STANDALONE = "http://" + MixPanelMetricsUtil.translateToStagingHost("vendor.example") + "/software/jrebel/quickstart/standalone/#server-configuration";

  /**
   * Generic offline-seat anchor, also returned by getOfflineLicenseServerLink for contexts that
   * have no anchor of their own.
   */
  public final static String LICENSE_SERVER_OFFLINE = "http://manuals.vendor.example/license-server/configuration/client-configuration.html#offline-seats";
  private final static String LICENSE_SERVER_OFFLINE_STANDALONE = "http://manuals.vendor.example/license-server/configuration/client-configuration.html#offline-seat-with-standalone-configuration";
  private final static String LICENSE_SERVER_OFFLINE_ECLIPSE = "http://manuals.vendor.example/license-server/configuration/client-configuration.html#eclipse";
  private final static String LICENSE_SERVER_OFFLINE_INTELLIJ = "http://manuals.vendor.example/license-server/configuration/client-configuration.html#intellij-idea";
  private final static String LICENSE_SERVER_OFFLINE_NETBEANS = "http://manuals.vendor.example/license-server/configuration/client-configuration.html#netbeans";

  /**
   * The tracking marker is recorded and removed before the link is opened, so the browser never
   * receives it.
   */
  public static void browse(String url) {
    SystemUtils.silentBrowseLink(processTrackingUrl(url));
  }

  public static String processTrackingUrl(String url) {
    try {
      log.debug("processTrackingUrl " + url);
      // The '?' form is checked first. In that case the whole query is taken as the key.
      if (url.contains("?promotion.")) {
        final String trimmedKey = url.substring(url.indexOf('?') + 1);
        PreferencesWrapper.getInstance().getBooleanPref(trimmedKey + ".clicked", false).setValue(true);
        return url.substring(0, url.indexOf('?'));
      } else if (url.contains("&promotion.")) {
        final String trimmedKey = url.substring(url.lastIndexOf('&') + 1);
        PreferencesWrapper.getInstance().getBooleanPref(trimmedKey + ".clicked", false).setValue(true);
        return url.substring(0, url.lastIndexOf('&'));
      }
    } catch (Exception ex) {
      // Any failure is only logged, including the exception that contains throws when url is null.
      // The input is then returned unchanged, so null stays null and a URL whose preference write
      // failed keeps its marker.
      log.error(ex);
    }
    return url;
  }

  public static String getJrebelExtendTrialLink(LicensingStatus status) {
    // Appends the license user's details to the trial-ended address when a license is known.
    return createLink(status, JREBEL_EXTEND_TRIAL);
  }

  /**
   * Without a status or a license, linkBase is returned as is. If appending throws, the partly
   * filled StringBuilder is dropped and the bare linkBase is returned, so a caller never gets a
   * half-built query.
   */
  private static String createLink(LicensingStatus status, String linkBase) {
    if (status == null || status.license == null) return linkBase;

    try {
      StringBuilder sb = new StringBuilder(linkBase);

      appendUserInfo(status, sb);

      return sb.toString();
    } catch (Exception e) {
      return linkBase;
    }
  }

  public static String getJrebelBuyALicenseLink(LicensingStatus status) {
    return createLink(status, JREBEL_BUY_A_LICENSE);
  }

  private static void appendUserInfo(LicensingStatus status, StringBuilder sb) throws UnsupportedEncodingException {
    sb.append("?email=").append(encode(status.license.getEMail())).append("&uid=").append(encode(status.license.getUid())).append("&guid=").append(encode(status.license.getGuid()));
  }

  private static String encode(String param) throws UnsupportedEncodingException {
    // A null field becomes the literal UNKNOWN instead of failing. UTF-8 is always supported, so
    // the declared exception is not expected in practice.
    return param != null ? URLEncoder.encode(param, "UTF-8") : "UNKNOWN";
  }

  public static String getOfflineRegistrationLink(IDEContextType ideContext) {
    // The optimizer check comes before the switch, so it wins for every context. With no
    // optimizer, a null ideContext makes the switch throw NullPointerException.
    if (OptimizerUtil.getEclipseOptimizerVersion() != null) return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=optimizer";
    
    switch (ideContext) {
      case ECLIPSE:
        return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=eclipse-config";
      case IDEA:
        return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=intellij-config"; 
      case NETBEANS:
        return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=netbeans-config"; 
      case STANDALONE:
        return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION +"?source=ConfigurationWizard";
    }
    // Other contexts use the enum constant's name as it stands. Example: JDEVELOPER gives
    // ?source=JDEVELOPER.
    return HeadlessTrialAPI.JREBEL_OFFLINE_REGISTRATION + "?source=" + ideContext.name();
    
  }
  
  /**
   * Returns null for any context outside the seven listed, so callers must handle a missing link.
   */
  public static String getWhatNextLink(IDEContextType ideContext) {
    switch (ideContext) {
      case ECLIPSE:
        return WHATS_NEXT_ECLIPSE;
      case IDEA:
        return WHATS_NEXT_INTELLIJ;
      case NETBEANS:
        return WHATS_NEXT_NETBEANS;
      case STANDALONE:
        return WHATS_NEXT_STANDALONE;
      case JDEVELOPER:
        return WHATS_NEXT_JDEVELOPER;
      case MYECLIPSE:
        return WHATS_NEXT_MYECLIPSE;
      case RAD:
        return WHATS_NEXT_RAD;
      }
      return null;
  }
  
  /**
   * MYECLIPSE and RAD share the Eclipse anchor. Any other non-null context falls back to the
   * generic offline-seat page, so this method never returns null.
   */
  public static String getOfflineLicenseServerLink(IDEContextType ideContext) {
    switch (ideContext) {
      case ECLIPSE:
        return LICENSE_SERVER_OFFLINE_ECLIPSE;
      case IDEA:
        return LICENSE_SERVER_OFFLINE_INTELLIJ;
      case NETBEANS:
        return LICENSE_SERVER_OFFLINE_NETBEANS;
      case STANDALONE:
        return LICENSE_SERVER_OFFLINE_STANDALONE;
      case MYECLIPSE:
        return LICENSE_SERVER_OFFLINE_ECLIPSE;
      case RAD:
        return LICENSE_SERVER_OFFLINE_ECLIPSE;
      }
      return LICENSE_SERVER_OFFLINE;
  }
}
