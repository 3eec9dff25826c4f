/*
 * Builds the web addresses that the IDE side opens: fixed pages, license pages that carry the
 * user's email, uid and guid as encoded query parameters, and pages chosen per IDEContextType.
 * browse sends each address through processTrackingUrl first, which records a promotion click in
 * the licensing preferences and strips that parameter before the system browser opens the result.
 * The per-context methods are plain switches over the enum; getWhatNextLink returns null for
 * contexts it does not list, while the other two fall back to a general address.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;

public class WebLink {
  
  private static final String JREBEL_EXTEND_TRIAL = "http://vendor.example/software/jrebel/trial-ended/";
  
  private static final String JREBEL_BUY_A_LICENSE = "https://vendor.example/software/jrebel/buy/";

  private static final String JREBEL_ONLINE_REGISTRATION = "https://headless.vendor.example/public/api/registrations/add-jrebel-evaluation.php";
  private static final String JREBEL_OFFLINE_REGISTRATION = "http://vendor.example/software/jrebel/offline-registration/";
  
  public static final String JREBEL_EULA = "http://vendor.example/software/eula/";
  public static final String JREBEL_RENEW_LICENSE = "http://vendor.example/software/jrebel/buy/";
  public static final String LICENSE_SERVER_GETTING_STARTED = "http://manuals.vendor.example/license-server/getting-started.html";
  public static final String JREBEL_DEMO_VIDEO_ECLIPSE = "http://vendor.example/software/jrebel/quickstart/eclipse/#!/jrebel-demo-video";

  private static final String WHATS_NEXT_ECLIPSE = "http://vendor.example/software/jrebel/quickstart/eclipse/#server-configuration";
  private static final String WHATS_NEXT_MYECLIPSE = "http://vendor.example/software/jrebel/quickstart/myeclipse/#server-configuration";
  private static final String WHATS_NEXT_RAD = "http://vendor.example/software/jrebel/quickstart/rad/#server-configuration";
  private static final String WHATS_NEXT_INTELLIJ = "http://vendor.example/software/jrebel/quickstart/intellij/#server-configuration";
  private static final String WHATS_NEXT_NETBEANS = "http://vendor.example/software/jrebel/quickstart/netbeans/#server-configuration";
  private static final String WHATS_NEXT_JDEVELOPER = "http://vendor.example/software/jrebel/quickstart/jdeveloper/#server-configuration";
  private static final String WHATS_NEXT_STANDALONE = "http://vendor.example/software/jrebel/quickstart/standalone/#server-configuration";

  private static final String LICENSE_SERVER_OFFLINE = "http://manuals.vendor.example/license-server/faq.html#how-can-i-use-jrebel-offline-with-license-server-licensing";
  private static final String LICENSE_SERVER_OFFLINE_STANDALONE = "http://manuals.vendor.example/license-server/jrebel-configuration.html#offline-tokens-with-standalone-configuration";
  private static final String LICENSE_SERVER_OFFLINE_ECLIPSE = "http://manuals.vendor.example/license-server/jrebel-configuration.html#offline-tokens-with-eclipse";
  private static final String LICENSE_SERVER_OFFLINE_INTELLIJ = "http://manuals.vendor.example/license-server/jrebel-configuration.html#offline-tokens-with-intellij-idea";
  private static final String LICENSE_SERVER_OFFLINE_NETBEANS = "http://manuals.vendor.example/license-server/jrebel-configuration.html#offline-tokens-with-netbeans";
  
  /**
   * Opens the given URL in system browser.
   */
  public static void browse(final String url) {
    SystemUtils.silentBrowseLink(processTrackingUrl(url));
  }

  /**
   * Records a click on a promotion tracking parameter and strips it from the url.
   */
  public static String processTrackingUrl(final String url) {
    try {

      JRebelClientAdapter.getInstance().error("processTrackingUrl" + url);

      // When the promotion key follows the first '?', everything after that '?' becomes the key.
      // For example, "x/page?promotion.a" stores "promotion.a.clicked" = "true" and returns
      // "x/page". Any later parameters end up inside the key and are dropped from the result.
      if (url.contains("?promotion.")) {
        final String trimmedKey = url.substring(url.indexOf('?') + 1);
        JRebelLicensingCLI.getPreferences().put(trimmedKey + ".clicked", "true");
        return url.substring(0, url.indexOf('?'));
      }
      else if (url.contains("&promotion.")) {
        final String trimmedKey = url.substring(url.lastIndexOf('&') + 1);
        JRebelLicensingCLI.getPreferences().put(trimmedKey + ".clicked", "true");
        return url.substring(0, url.lastIndexOf('&'));
      }
      return url;
    } catch (final Exception ex) {
      JRebelClientAdapter.getInstance().error(ex);
    }
    return url;
  }

  /**
   * With no status or license, the bare page is returned. Otherwise each field is URL-encoded; for
   * example, an email of "a b@c" is appended as "a+b%40c", and a null uid becomes "uid=UNKNOWN".
   * Any exception while building the link falls back to the bare page.
   */
  public static String getJrebelExtendTrialLink(final LicensingStatus status) {
    if (status == null || status.license == null) {
      return JREBEL_EXTEND_TRIAL;
    }

    try {
      final StringBuilder sb = new StringBuilder(JREBEL_EXTEND_TRIAL);
      sb.append("?email=" + encode(status.license.getEMail()));
      sb.append("&uid=" + encode(status.license.getUid()));
      sb.append("&guid=" + encode(status.license.getGuid()));
      return sb.toString();
    } catch (final Exception e) {
      return JREBEL_EXTEND_TRIAL;
    }
  }

  public static String getJrebelBuyALicenseLink(final LicensingStatus status) {
    if (status == null || status.license == null) {
      return JREBEL_BUY_A_LICENSE;
    }

    try {
      final StringBuilder sb = new StringBuilder(JREBEL_BUY_A_LICENSE);
      sb.append("?email=" + encode(status.license.getEMail()));
      sb.append("&uid=" + encode(status.license.getUid()));
      sb.append("&guid=" + encode(status.license.getGuid()));
      return sb.toString();
    } catch (final Exception e) {
      return JREBEL_BUY_A_LICENSE;
    }
  }

  /**
   * Null values become the literal "UNKNOWN" so the parameter is never omitted. "UTF-8" is a
   * charset every Java platform must support, so the declared exception does not arise in
   * practice.
   */
  private static String encode(final String param) throws UnsupportedEncodingException {
    return param != null ? URLEncoder.encode(param, "UTF-8") : "UNKNOWN";
  }

  public static String getOfflineRegistrationLink(final IDEContextType ideContext) {
    // A detected optimizer version takes precedence over the IDE context, so every context gets
    // "source=optimizer" in that case.
    if (OptimizerUtil.getEclipseOptimizerVersion() != null) {
      return JREBEL_OFFLINE_REGISTRATION + "?source=optimizer";
    }
    switch (ideContext) {
      case ECLIPSE:
        return JREBEL_OFFLINE_REGISTRATION + "?source=eclipse-config";
      case IDEA:
        return JREBEL_OFFLINE_REGISTRATION + "?source=intellij-config";
      case NETBEANS:
        return JREBEL_OFFLINE_REGISTRATION + "?source=netbeans-config";
      case STANDALONE:
        return JREBEL_OFFLINE_REGISTRATION + "?source=ConfigurationWizard";
      default:
        // Unlisted contexts use their enum name, so JDEVELOPER yields "?source=JDEVELOPER".
        return JREBEL_OFFLINE_REGISTRATION + "?source=" + ideContext.name();
    }
  }

  /**
   * Only the seven listed contexts map to a page; any other returns null, and callers must check
   * for it before browsing.
   */
  public static String getWhatNextLink(final IDEContextType ideContext) {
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
      default:
        return null;
    }
  }

  public static String getOfflineLicenseServerLink(final IDEContextType ideContext) {
    switch (ideContext) {
      case ECLIPSE:
        return LICENSE_SERVER_OFFLINE_ECLIPSE;
      case IDEA:
        return LICENSE_SERVER_OFFLINE_INTELLIJ;
      case NETBEANS:
        return LICENSE_SERVER_OFFLINE_NETBEANS;
      case STANDALONE:
        return LICENSE_SERVER_OFFLINE_STANDALONE;
      // use the general configuration
      case JDEVELOPER:
        return LICENSE_SERVER_OFFLINE;
      // MyEclipse and RAD use eclipse config
      case MYECLIPSE:
        return LICENSE_SERVER_OFFLINE_ECLIPSE;
      case RAD:
        return LICENSE_SERVER_OFFLINE_ECLIPSE;
      default:// any other IDE gets the general page
        return LICENSE_SERVER_OFFLINE;
    }
  }

}
