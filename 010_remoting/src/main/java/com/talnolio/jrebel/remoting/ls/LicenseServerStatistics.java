/*
 * Throttles sync events to the license server and sends them in the background.
 * scheduleRemoteReloadEvent goes ahead only when the preferred license server is in use and at
 * least five seconds have passed since it last scheduled a send. It then queues a task on a single
 * background thread. That task sleeps for one interval and then calls sendSyncEvent. sendSyncEvent
 * reads the last licensing status, builds a LicenseServerClient from the configured URL, the
 * license email and GUID, the OS user name and the core version, and submits the average redeploy
 * time.
 */
package com.talnolio.jrebel.remoting.ls;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.common.OsUser;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class LicenseServerStatistics {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseServerStatistics.class);

  /**
   * Five seconds gives 5000 ms, used both as the throttle window and as the delay before sending.
   */
  private static final int SYNC_INTERVAL_MILLIS = (int) TimeUnit.SECONDS.toMillis(5);

  private static final LicenseServerStatistics instance = new LicenseServerStatistics();

  private final Executor executor = Executors.newSingleThreadExecutor();

  /**
   * Volatile so that threads calling scheduleRemoteReloadEvent see the latest scheduling time; it
   * starts at 0, so the first call always schedules a send.
   */
  private volatile long lastSyncTime;

  public static LicenseServerStatistics getInstance() {
    return instance;
  }

  public void scheduleRemoteReloadEvent() {
    if (!LicenseUtils.isPreferredLicenseServer()) {
      return;
    }
    long time = System.currentTimeMillis();
    // Example: after scheduling at t=0, calls at t=1000 and t=4999 are skipped, while a call at
    // t=5000 schedules again and sets lastSyncTime to 5000.
    if (time - lastSyncTime >= SYNC_INTERVAL_MILLIS) {
      lastSyncTime = time;
      executor.execute(new Runnable() {
        @Override
        public void run() {
          // wait one interval before sending the sync event
          try {
            // An interrupt only cuts the wait short; the event is still sent.
            Thread.sleep(SYNC_INTERVAL_MILLIS);
          } catch (InterruptedException e) {
            // ignore...
          }
          sendSyncEvent();
        }
      });
    } else {
      log.trace("Sending remote server sync event to License Server SKIPPED");
    }
  }

  void sendSyncEvent() {
    final LicensingStatus status = Watcher.getLastLicensingStatus();
    // Nothing is sent until a licensing status carrying license info has been recorded.
    if (status == null || status.license == null) {
      log.trace("Sending remote server sync event to License Server skipped due to missing License Server info");
      return;
    }
    final Licensing.SDKLicenseInfo orig = status.license;
    log.trace("Sending remote server sync event to License Server");

    String url = JRebelConfiguration.getDefault().licenseServerUrl().getValue();
    String email = orig.getEMail();
    String licenseGuid = orig.getGuid();
    String os = OsUser.getCached().getUserName();
    String version = JRebelClientAdapter.getInstance().getClientSettings().getCoreVersion();
    Integer redeployTime = JRebelConfiguration.getDefault().avgRedeployTime().getValueOrDefault();

    LicenseServerClient client = new LicenseServerClient(url, email, licenseGuid, os, version);
    client.submitStatistics(redeployTime, true);
  }
}
