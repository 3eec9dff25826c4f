package org.zeroturnaround.javarebel.reporting.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Whether the user agreed to send personal data with the reports.
 */
public class MetricsConsentUtil {

  public static boolean hasGivenConsent(Preferences preferences) {
    return preferences.getBoolean("reporting.consent", false);
  }
}
