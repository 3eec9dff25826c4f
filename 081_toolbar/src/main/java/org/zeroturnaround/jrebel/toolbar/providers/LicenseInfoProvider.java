/*
 * Reports the current license as a flat list of entries: numeric type, licensee name, extra info,
 * a derived hash, and the validity start and end when present. Dates are formatted to the minute;
 * the hash combines license fields so different licenses can be told apart without showing all of
 * them.
 */
package org.zeroturnaround.jrebel.toolbar.providers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.javarebel.DiagnosticsInfoProvider;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseInfoProvider implements DiagnosticsInfoProvider {
  protected static final Logger logger = LoggerFactory.getLogger("XRebel");

  private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm";

  public static final String ID = "license";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public DiagnosticsInfo getDiagnosticsInfo(String[] params) {
    return new DiagnosticsInfo(ID, getDiagnosticsInfos());
  }

  /**
   * If getCurrentLicense throws (an expired or unusable licence), nothing is added before the catch, and
   * the result holds only the error entry.
   */
  private List<DiagnosticsInfo> getDiagnosticsInfos() {
    List<DiagnosticsInfo> result = new ArrayList<DiagnosticsInfo>();

    // A new formatter per call means no instance is shared between threads calling this method.
    SimpleDateFormat customDateFormat = new SimpleDateFormat(TIME_FORMAT);

    try {
      Licensing.SDKLicenseInfo license = LicensingFactory.getInstance().getCurrentLicense();

      result.add(new DiagnosticsInfo("type", Integer.toString(license.getLicenseType())));

      result.add(new DiagnosticsInfo("name", license.getLicenseeName()));

      result.add(new DiagnosticsInfo("info", license.getAdditionalInfo()));

      result.add(new DiagnosticsInfo("hash", getLicenseHash(license)));

      // Each bound is optional: a null date simply omits its entry, and a present one is rendered
      // in the JVM's default time zone.
      if (license.getValidFrom() != null) {
        result.add(new DiagnosticsInfo("from", customDateFormat.format(license.getValidFrom().getTime())));
      }

      if (license.getValidUntil() != null) {
        result.add(new DiagnosticsInfo("until", customDateFormat.format(license.getValidUntil().getTime())));
      }

    } catch (Licensing.ActivationException e) {
      result.add(new DiagnosticsInfo("error", "No license info found."));
    }

    return result;
  }

  /**
   * Combines the fields with the usual multiply-by-31 scheme; null strings count as 0 and overflow
   * wraps, so the result may be negative.
   */
  private String getLicenseHash(Licensing.SDKLicenseInfo license) {
    final int prime = 31;

    // Example: type 1 with all strings null gives ((1*31)*31)*31 = 29791. The e-mail feeds the
    // hash but is never reported on its own.
    int result = license.getLicenseType();
    result = prime * result + ((license.getLicenseeName() == null) ? 0 : license.getLicenseeName().hashCode());
    result = prime * result + ((license.getAdditionalInfo() == null) ? 0 : license.getAdditionalInfo().hashCode());
    result = prime * result + ((license.getEMail() == null) ? 0 : license.getEMail().hashCode());
    return Integer.toString(result);
  }
}
