/*
 * Builds TrialInfo snapshots from three checks: whether the licensing service reports trial
 * registration as available, whether a trial footprint is present, and whether the detected trial
 * end date has passed. A positive availability result is cached for good. A negative result, while
 * the last licensing status is not valid, schedules one recheck a minute later on the shared
 * scheduler. The isScheduled flag keeps at most one such recheck pending, and each recheck can
 * schedule the next. loadCache runs the availability check early, so that a later createTrialInfo
 * call can find the cached value.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.util.Calendar;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Caches the state for the {@link TrialInfo}.
 * When the trial registration API is not available, the check is repeated later in a delayed manner.
 */
public class LiveTrialInfo {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LiveTrialInfo.class);

  /**
   * All static methods go through this one instance; reset swaps it for a fresh one with both
   * flags false.
   */
  private static LiveTrialInfo instance = new LiveTrialInfo();
  /**
   * Once true it stays true, because the check returns early. A false value is overwritten by
   * every later check.
   */
  private final AtomicBoolean trialRegistrationAPIAvailable = new AtomicBoolean(false);
  /**
   * Set only by compareAndSet when a recheck is queued, and cleared when that recheck starts.
   */
  private final AtomicBoolean isScheduled = new AtomicBoolean(false);
  /**
   * 60000 ms between a failed availability check and its scheduled retry.
   */
  private final long delayMs = TimeUnit.MINUTES.toMillis(1);
  private final ScheduledExecutorService executorService;

  LiveTrialInfo() {
    executorService = SharedScheduler.getExecutor();
  }

  public static TrialInfo createTrialInfo() {
    return new TrialInfo(
        instance.isTrialRegistrationAPIAvailable(),
        LicenseUtils.hasFootprintOfTrial(),
        instance.isTrialLicenseExpired()
    );
  }

  /**
   * This method forces live trial info cache load to be executed.
   */
  public static void loadCache() {
    instance.isTrialRegistrationAPIAvailable();
  }

  /**
   * A recheck already queued by the old instance still runs, and it updates only the old object.
   */
  static void reset() {
    instance = new LiveTrialInfo();
  }

  private boolean isTrialLicenseExpired() {
    Calendar detectedTrialUntil = LicenseUtils.getDetectedTrialEndDate();
    // A missing end date counts as not expired; otherwise expired means strictly before the
    // current time.
    return detectedTrialUntil != null && detectedTrialUntil.before(Calendar.getInstance());
  }

  private boolean isTrialRegistrationAPIAvailable() {
    if (trialRegistrationAPIAvailable.get()) {
      // A positive result is cached
      return true;
    }

    boolean apiAvailable = checkTrialRegistrationAPIAvailable();
    log.trace("trialRegistrationAPIAvailable={}", apiAvailable);

    // The cheap flag read skips the licensing status lookup when a recheck is already pending.
    // compareAndSet makes sure only one caller actually schedules it.
    if (!apiAvailable && !isScheduled.get()) {
      LicensingStatus status = Watcher.getInstance().getLastLicensingStatus();
      if (!status.isValid() && isScheduled.compareAndSet(false, true)) {
        executorService.schedule(
            this::runScheduledTrialRegistrationAPICheck,
            delayMs,
            TimeUnit.MILLISECONDS
        );
      }
    }
    trialRegistrationAPIAvailable.set(apiAvailable);
    return apiAvailable;
  }

  private void runScheduledTrialRegistrationAPICheck() {
    // The flag is cleared first, so a recheck that fails again can queue the next one. This gives
    // a retry every minute while the API stays unavailable and the license stays invalid.
    isScheduled.set(false);
    this.isTrialRegistrationAPIAvailable();
  }

  private boolean checkTrialRegistrationAPIAvailable() {
    return Watcher.getInstance().getLicensing().isTrialRegistrationAvailable();
  }

}
