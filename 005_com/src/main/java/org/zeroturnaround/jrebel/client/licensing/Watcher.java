/*
 * Keeps the latest licensing status for the process in one instance, created when the class is
 * initialized, and notifies registered listeners of each status that differs from the last. A
 * daemon thread polls the licensing backend and waits on the instance's monitor between polls;
 * wakeup, or a change of interval, calls notifyAll to cut the wait short. The interval is one hour
 * by default and one minute while an activation is pending or isLsFloatingOnlineLicense accepts
 * the license; the pending case falls back after 25 minutes. When a status is invalid, a separate
 * timer may retry the trial registration API check every minute.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;

/** Watches for license changes, notifies listeners */
public class Watcher {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Watcher.class);

  public interface Listener {
    void licenseStatusChanged(LicensingStatus status);
  }

  private static final AtomicReference<Watcher> instance = new AtomicReference<Watcher>(new Watcher());

  private final JRebelLicensing licensing = new JRebelLicensingCLI();

  /**
   * Seconds between polls; the refresh thread multiplies this value by 1000 for Object.wait.
   * delayApiAvailabilityCheck is in milliseconds and serves as both the delay and the period of
   * the retry timer.
   */
  private volatile long delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
  private volatile long delayApiAvailabilityCheck = TimeUnit.MINUTES.toMillis(1);
  private volatile long pollStartTime = 0;

  private volatile Thread refreshThread;

  private volatile LicensingStatus lastLicensingStatus;

  private final CopyOnWriteArrayList<Listener> licenseStatusChangeListeners = new CopyOnWriteArrayList<Watcher.Listener>();

  private final AtomicBoolean trialRegistrationAPIAvailable = new AtomicBoolean();

  private final AtomicReference<Timer> licenseAvailCheckTimer = new AtomicReference<Timer>();

  private Watcher() {
    log.info("Watcher starting, isProbablyLicenseServer: {}", isProbablyLicenseServer());
    lastLicensingStatus = LicensingStatus.createInitialLoadingStatus();
    refreshThread = createRefreshThread();
    refreshThread.start();
  }

  private static Thread createRefreshThread() {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        // Each pass re-reads the instance, so once dispose clears it the loop ends. Object.wait
        // releases the monitor, which lets updateLicensingState and wakeupInstance run in the
        // meantime. An interrupt during the wait sets the flag again, and the while condition then
        // stops the loop.
        while (!Thread.currentThread().isInterrupted()) {
          Watcher newone = instance.get();
          if (newone == null) {
            log.info("Watcher disposed, stopping refreshThread");
            break;
          }
          synchronized (newone) {
            try {
              // A failed poll is logged and the thread still goes on to wait, so polling
              // continues.
              newone.refreshLicenseStatus();
            } catch (Exception e) {
              log.error(e);
            }
            try {
              log.trace("waiting for {} sec", newone.delayRefreshIntervalSeconds);
              newone.wait(newone.delayRefreshIntervalSeconds * 1000);
            } catch (InterruptedException ie) {
              log.info("Watcher shutting down");
              Thread.currentThread().interrupt();
            }
          }
        }
      }
    }, "rebel.lwatch");
    thread.setDaemon(true);
    return thread;
  }

  /** Triggers class initialization, which creates the watcher */
  public static void init() {
  }

  public static Watcher getInstance() {
    return instance.get();
  }

  public static JRebelLicensing getLicensing() {
    return instance.get().licensing;
  }

  private boolean isProbablyLicenseServer() {
    // Unset (null) when the user picked no licence source.
    Integer prefLicense = JRebelConfiguration.getDefault().preferredLicense().getValueOrDefault();
    return prefLicense != null && (1 == prefLicense || 2 == prefLicense);
  }

  public static void listenForLicenseChange(Listener listener) {
    log.debug("listenForLicenseChange {}", listener);
    // addIfAbsent skips a listener that is already registered. The wrappers built by the
    // listenForReal methods are new objects each time, so they are always added.
    instance.get().licenseStatusChangeListeners.addIfAbsent(listener);
  }

  /**
   * Like listenForLicenseChange, but skips loading statuses; a last status that is no longer
   * loading is handed over at once.
   */
  public static void listenForRealLicenseStatus(final Listener listener) {
    listenForLicenseChange(new RealStatusListener(listener, false));
    LicensingStatus last = getLastLicensingStatus();
    if (!last.isLoading()) {
      listener.licenseStatusChanged(last);
    }
  }

  /**
   * Hands the listener the first status that is not loading (the last one, if it is already
   * known), then forgets it.
   */
  public static void listenForRealLicenseStatusOnce(final Listener listener) {
    RealStatusListener once = new RealStatusListener(listener, true);
    listenForLicenseChange(once);
    // Registering before the immediate call means a status that arrives in between is not missed.
    // A loading last status is ignored here, and delivery waits for a later change.
    once.licenseStatusChanged(getLastLicensingStatus());
  }

  private static class RealStatusListener implements Listener {
    private final Listener listener;
    private final boolean once;
    private final AtomicBoolean done = new AtomicBoolean();

    RealStatusListener(Listener listener, boolean once) {
      this.listener = listener;
      this.once = once;
    }

    @Override
    public void licenseStatusChanged(LicensingStatus status) {
      // Loading statuses are dropped before the flag is touched, so a one-shot wrapper still fires
      // on the first real status. compareAndSet lets only one caller through when the immediate
      // call and the refresh thread race.
      if (status.isLoading() || (once && !done.compareAndSet(false, true))) {
        return;
      }
      if (once) {
        // The wrapper removes itself before delivering. The notification loop is not disturbed by
        // this, because it iterates over a copy-on-write snapshot.
        removeLicenseChangeListener(this);
      }
      listener.licenseStatusChanged(status);
    }
  }

  public static void removeLicenseChangeListener(Listener listener) {
    log.debug("removeLicenseChangeListener {}", listener);
    instance.get().licenseStatusChangeListeners.remove(listener);
  }

  private void refreshLicenseStatus() {
    log.trace("refreshLicenseStatus");
    // Listeners are notified only through gotSomeLicensingStatus, so the status read here goes
    // through it too.
    gotSomeLicensingStatus(licensing.getLicensingStatus());
  }

  /**
   * Public, so statuses obtained outside the poll can be fed in too. A null status is ignored and
   * the last status stays in place.
   */
  public static void gotSomeLicensingStatus(@Nullable LicensingStatus status) {
    log.trace("gotSomeLicensingStatus() {}", status);
    if (status == null) {
      return;
    }
    instance.get().updateLicensingState(status);
  }

  private synchronized void updateLicensingState(@NotNull LicensingStatus status) {
    // An invalid status runs the trial registration API check, which may start the retry timer.
    // That call re-enters the monitor already held here.
    if (!status.isValid()) isTrialRegistrationAPIAvailable();

    // Equality is checked with equals. Repeated identical polls therefore notify nobody and do not
    // restart pollStartTime.
    if (!status.equals(lastLicensingStatus)) {
      log.debug("detected change in license. notifying listeners");
      log.debug("previous: {}", lastLicensingStatus);
      log.debug("new: {}", status);

      licenseStatusChanged(status);
    }
    // Example: a pending activation sets a 60-second interval at minute 0, and later polls keep
    // returning the same status. At minute 26 the age is above 25, so the one-hour interval
    // returns without a wakeup and takes effect after the current one-minute wait.
    if (pollStartTime != 0) {
      long age = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - pollStartTime);
      log.trace("poller age is {} minutes", age);
      if (age > 25) {
        pollStartTime = 0;
        delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
        log.trace("poller stopped");
      }
    }
  }

  /**
   * Runs with the instance monitor held. The status is stored before the loop, so listeners that
   * read getLastLicensingStatus see the new value. An exception from one listener is logged and
   * the others are still called.
   */
  private void licenseStatusChanged(LicensingStatus newStatus) {
    log.trace("licenseStatusChanged() " + newStatus);
    lastLicensingStatus = newStatus;
    updateRefreshInterval(newStatus);
    for (Listener listener : licenseStatusChangeListeners) {
      try {
        listener.licenseStatusChanged(newStatus);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }


  /**
   * A pending activation takes priority over the floating check. Only a real change of interval,
   * such as 3600 to 60 seconds, wakes the thread; it then polls again once the monitor is free and
   * waits the new interval.
   */
  private void updateRefreshInterval(LicensingStatus status) {
    long oldDelay = delayRefreshIntervalSeconds;
    if (status.hasActivationStatus() && status.getActivationStatus().isPending()) {
      delayRefreshIntervalSeconds = TimeUnit.MINUTES.toSeconds(1);
      pollStartTime = System.currentTimeMillis();
    } else if (isLsFloatingOnlineLicense(status.license)) {
      delayRefreshIntervalSeconds = TimeUnit.MINUTES.toSeconds(1);
      pollStartTime = 0;
    } else {
      delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
      pollStartTime = 0;
    }
    log.trace("updateRefreshInterval to {} seconds", delayRefreshIntervalSeconds);
    if (oldDelay != delayRefreshIntervalSeconds) {
      wakeupInstance();
    }
  }

  private boolean isLsFloatingOnlineLicense(Licensing.SDKLicenseInfo license) {
    return license != null &&
      license.getLsTokenType() == 0 &&
      !license.isOfflineLease();
  }

  @NotNull
  public static LicensingStatus getLastLicensingStatus() {
    return instance.get().lastLicensingStatus;
  }

  @Nullable
  public static Licensing.SDKLicenseInfo getLastLicensingInfo() {
    return getLastLicensingStatus().license;
  }

  /**
   * Wakes up the refresh thread so the license status is refreshed right away
   */
  public static void wakeup() {
    instance.get().wakeupInstance();
  }

  private void wakeupInstance() {
    synchronized (this) {
      notifyAll();
    }
  }

  static boolean isApiAvailabilityCheckTimerPresented() {
    return instance.get().licenseAvailCheckTimer.get() != null;
  }

  public synchronized static boolean hasValidLicense() {
    return getLastLicensingStatus().isValid();
  }

  /**
   * Asks the backend on every call and stores the answer. With no license and the API unreachable,
   * it makes sure one repeating daemon timer reruns this check and cancels itself once the check
   * returns true. With a license present, any timer is stopped and the stored flag is returned.
   */
  private synchronized boolean checkTrialRegistrationAPIAvailable() {
    log.trace("Watcher is checking trialRegistrationAPIAvailable status");
    trialRegistrationAPIAvailable.set(licensing.isTrialRegistrationAvailable());
    LicensingStatus status = getLastLicensingStatus();
    boolean licenseFound = status != null && status.hasLicense();
    if (!licenseFound) {
      boolean result;
      if (!trialRegistrationAPIAvailable.get()) {
        result = false;
        // So we didn't get required result => licensing API is not available
        if (licenseAvailCheckTimer.get() == null) {
          // create only one timer
          log.trace("Create timer to check Registration API availability, delay is " + delayApiAvailabilityCheck + "ms");
          final Timer timer = new Timer("JRRegAPIAvailCheckTimer", true);
          // Two callers may both have seen no timer; the one whose compareAndSet fails cancels the
          // timer it just built.
          if (licenseAvailCheckTimer.compareAndSet(null, timer)) {
            timer.schedule(new TimerTask() {
              @Override
              public void run() {
                if(checkTrialRegistrationAPIAvailable()) {
                  log.trace("LicenseAPI is available, timer is cancelling");
                  stopConnectionCheckTimer();
                } else {
                  log.trace("Timer LicenseAPI availability checking task has not detected connection");
                }
              }
            }, delayApiAvailabilityCheck, delayApiAvailabilityCheck);
          } else {
            log.trace("Purge created timer because some process already has created one, time delay " + delayApiAvailabilityCheck + "ms");
            timer.cancel();
            timer.purge();
          }
        }

      } else {
        result = true;
      }

      return result;
    } else {
      log.trace("Don't create timer task because license found");
      stopConnectionCheckTimer();
      return trialRegistrationAPIAvailable.get();
    }
  }

  private void stopConnectionCheckTimer() {
    // getAndSet clears the reference before cancelling, so only one caller cancels a given timer
    // and a later check can create a new one.
    Timer timer = licenseAvailCheckTimer.getAndSet(null);
    if (timer != null) {
      timer.cancel();
      timer.purge();
    }
  }

  /**
   * Clearing the instance first makes the refresh thread's next pass stop. The thread is then
   * notified and interrupted and given 500 ms to end; if it is still alive, an
   * IllegalStateException is thrown.
   */
  private static void dispose() {
    Watcher instance = Watcher.instance.getAndSet(null);
    if (instance == null) return;
    log.info("Disposing of watcher");
    instance.stopConnectionCheckTimer();
    instance.licenseStatusChangeListeners.clear();
    instance.wakeupInstance();
    Thread refreshThread = instance.refreshThread;
    if (refreshThread != null) {
      refreshThread.interrupt();
      try {
        refreshThread.join(500L);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
      if (refreshThread.isAlive()) {
        throw new IllegalStateException("refreshThread did not stop when interrupted");
      }
    }
  }

  /**
   * Checks whether the trial registration API is available
   * @return trialRegistrationAPIAvailable flag
   */
  public static boolean isTrialRegistrationAPIAvailable() {
    boolean result = instance.get().checkTrialRegistrationAPIAvailable();
    log.trace("trialRegistrationAPIAvailable={}", result);
    return result;
  }

  /**
   * True only when LicenseUtils classes the new status as a license-server connection failure and
   * the last stored license is valid with license source 3. Every other case, including no stored
   * license, gives false.
   */
  public static boolean isChangeToLSConnectionFailure(LicensingStatus newStatus) {
    if (LicenseUtils.isLicenseServerConnectionFailure(newStatus)) {
      log.trace("is LS connection issue");
      Licensing.SDKLicenseInfo license = getLastLicensingInfo();
      if (license != null && license.getLicenseSource() == 3 && license.isValid()) {
        log.trace("previous was a valid LS license");
        return true;
      }
    }
    return false;
  }

}
