package org.zeroturnaround.jrebel.ide.common.utils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Takes the offline seat of a license server license again before it ends, while the user wants
 * that (the "Auto-renew offline seat" box of the offline seat panel, kept in the IDE preferences):
 * once an hour, an offline seat that ends within a day is renewed for the days last chosen. The
 * license server decides, as for any offline seat.
 */
public class AutoRenewOfflineSeatScheduler {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(AutoRenewOfflineSeatScheduler.class);

  private static final String PREF_AUTORENEW = "ide.ls.autorenew-offline";

  static {
    SharedScheduler.getExecutor().scheduleWithFixedDelay(AutoRenewOfflineSeatScheduler::renewIfDue, 1, 60, TimeUnit.MINUTES);
  }

  public static boolean isLSAutorenewOffline() {
    return PreferencesWrapper.getInstance().getPrefs().getBoolean(PREF_AUTORENEW, false);
  }

  public static void setLSAutorenewOffline(boolean autorenew) {
    PreferencesWrapper.getInstance().getPrefs().putBoolean(PREF_AUTORENEW, autorenew);
    if (autorenew) {
      SharedScheduler.getExecutor().execute(AutoRenewOfflineSeatScheduler::renewIfDue);
    }
  }

  private static void renewIfDue() {
    Licensing.SDKLicenseInfo license = Watcher.getLastLicensingInfo();
    JRebelLicensing licensing = Watcher.getLicensing();
    if (!isLSAutorenewOffline() || licensing == null || license == null || !license.isOfflineLease()
        || license.getLicenseSource() != LicenseSource.SERVER || license.getValidUntil() == null) {
      return;
    }
    Calendar renewFrom = Calendar.getInstance();
    renewFrom.add(Calendar.DAY_OF_MONTH, 1);
    if (license.getValidUntil().after(renewFrom)) {
      return;
    }
    try {
      licensing.goOffline(JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault());
    }
    catch (Exception e) {
      log.error("Failed to renew the offline seat", e);
    }
  }
}
