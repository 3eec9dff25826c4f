/*
 * Tells the redeploy statistics observers about a remote sync, but only when the last licensing
 * status shows a server license. The notification is handed to the shared scheduler's executor, so
 * the caller does not wait for the observers.
 */
package com.talnolio.jrebel.remoting.ls;

import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class LicenseServerStatistics {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseServerStatistics.class);
  private static final LicenseServerStatistics instance = new LicenseServerStatistics();

  public static LicenseServerStatistics getInstance() {
    return instance;
  }

  public void scheduleRemoteReloadEvent() {
    // When there is no server license, nothing is queued and only a trace message is written. In
    // both cases the method returns right away.
    if (!Watcher.getLastLicensingStatus().hasServerLicense()) {
      log.trace("Sending remote server sync event to License Server skipped due to missing License Server info");
      return;
    }

    SharedScheduler.getExecutor().execute(() -> {
      StatisticsCollectorFactory.getInstance().notifyRedeployStatisticsObservers();
    });
  }

}
