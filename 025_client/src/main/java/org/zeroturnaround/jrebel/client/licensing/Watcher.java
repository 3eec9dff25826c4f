/*
 * Keeps one process-wide watcher of licensing status, created by init and reached mostly through
 * static methods. A daemon thread named rebel.lwatch runs refresh rounds under the watcher's
 * monitor: it asks the licensing getter for the current status, then waits for the refresh
 * interval. wakeup or a pending activation ends that wait early. gotSomeLicensingStatus takes a
 * newly obtained status and compares it with the stored one, notifying listeners on a change.
 * While no valid license is seen, it also checks whether trial registration is available, and a
 * daemon timer repeats that check until it succeeds or a license appears. dispose stops the thread
 * and timer and clears the instance, so init can run again.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Watcher {
  
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Watcher.class);
  
  /**
   * Seconds the refresh thread waits between rounds: 3600 normally and 60 while an activation is
   * pending; it is read again before each wait, so a change applies from the next wait.
   */
  static volatile long delayRefreshIntervalSeconds = 3600;
  /**
   * Both the first delay and the repeat period of the trial-registration timer, in milliseconds;
   * test init lowers it to 5000.
   */
  static volatile long delayApiAvailabilityCheck = 60 * 1000; // ms
  /**
   * Start time in ms of the 60-second polling; 0 means no fast polling is running.
   */
  private long pollStartTime = 0;
  /**
   * Holds the single watcher; null before init and after dispose, and every static entry point
   * does nothing or returns null then, except licensingGetter, which throws.
   */
  private static final AtomicReference<Watcher> instance = new AtomicReference<Watcher>();
  private final LicensingGetter licensingGetter;
  private volatile Thread refreshThread;
  volatile LicensingStatus lastLicensingStatus;

  /**
   * Copy-on-write so licenseStatusChanged can iterate while other threads add or remove listeners.
   */
  private final CopyOnWriteArrayList<Listener> licenseStatusChangeListeners = new CopyOnWriteArrayList<Listener>();

  /**
   * Result of the most recent trial-registration check; stays false until a licensing object
   * reports it available.
   */
  private static final AtomicBoolean trialRegistrationAPIAvailable = new AtomicBoolean();
  /**
   * The retry timer for the trial-registration check, or null when none is running.
   */
  private static final AtomicReference<Timer> licenseAvailCheckTimer = new AtomicReference<Timer>();

  /**
   * Several callers may each build a Watcher, which runs its constructor, but compareAndSet
   * installs only one; only that caller reserves seats and starts the thread. The test flag is
   * applied before that check, so it changes the timer period even for a losing caller.
   */
  static void init(final LicensingGetter licensingGetter, boolean test) {
    if (instance.get() == null) {
      final Watcher newone = new Watcher(licensingGetter);
      
      if(test) delayApiAvailabilityCheck = 5000;
      
      if (instance.compareAndSet(null, newone)) {
        LicenseServerSeatReserver.init();
        newone.refreshThread = new Thread(new Runnable() {
          @Override
          public void run() {
            // The thread holds the monitor for its whole life and releases it only inside wait, so
            // gotSomeLicensingStatus and wakeup block while a refresh round is running.
            synchronized(newone) {
              while (!Thread.currentThread().isInterrupted()) {
                try {
                  newone.refreshLicenseStatus();
                } catch (Exception e) {
                  log.error(e);
                }
                try {
                  log.trace("waiting for " + delayRefreshIntervalSeconds + " sec");
                  // Returns after the interval, on notifyAll from wakeup or updateRefreshInterval,
                  // or spuriously; any return starts a new round. With the 60-second interval this
                  // waits 60000 ms.
                  newone.wait(delayRefreshIntervalSeconds * 1000);
                } catch (InterruptedException ie) {
                  log.trace("Watcher shutting down");
                  // The caught exception clears the interrupt flag; setting it again makes the
                  // while condition end the loop, which the join in dispose depends on.
                  Thread.currentThread().interrupt();
                }
              }
            }
          }
        }, "rebel.lwatch");
        newone.refreshThread.setDaemon(true);
        newone.refreshThread.start();
      }
    }
  }

  public static void init(final LicensingGetter licensingGetter) {
    init(licensingGetter, false);
  }

  /**
   * Throws rather than returning null, so code that runs before init or after dispose fails at
   * once.
   */
  static LicensingGetter licensingGetter() {
    Watcher watcherInstance = instance.get();
    if (watcherInstance == null) {
      throw new IllegalStateException("Licensing accessed before it has been initialized");
    }
    return watcherInstance.licensingGetter;
  }

  /**
   * Seeds lastLicensingStatus so the first reported status has something to compare with. A likely
   * license server starts with a loading status and skips the query; otherwise the getter is asked
   * once, and a null getter or licensing leaves the field null.
   */
  private Watcher(LicensingGetter getter) {
    this.licensingGetter = getter;
    log.trace("isProbablyLicenseServer: " + isProbablyLicenseServer());
    log.trace("licensingGetter is null: " + (licensingGetter == null));
    if (isProbablyLicenseServer()) { // start with a loading status
      this.lastLicensingStatus = LicensingStatus.createInitialLoadingStatus();
    } else if(licensingGetter != null) {
      JRebelLicensing licensing = licensingGetter.getLicensing2();
      if(licensing != null) {
        this.lastLicensingStatus = licensingGetter.getLicensing2().getLicensingStatus();
        log.trace("got status: " + this.lastLicensingStatus);
      } else log.trace("No jrebel license from licensing getter");
    }
  }

  /**
   * True only when the preferred-license setting is the integer 1 or 2; any exception, such as a
   * null value failing to unbox or a value of another type failing the cast, gives false.
   */
  public boolean isProbablyLicenseServer() {
    try {
      Integer prefLicense = (Integer) JRebelConfiguration.getDefault().preferredLicense().getValue();
      return 1 == prefLicense || 2 == prefLicense;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Before init there is no watcher, so the listener is dropped without notice; addIfAbsent keeps
   * one entry per listener.
   */
  public static void listenForLicenseChange(Listener listener) {
    log.debug("listenForLicenseChange " + listener);
    Watcher watcher = instance.get();
    if (watcher != null) {
      watcher.licenseStatusChangeListeners.addIfAbsent(listener);
    }
  }

  public static void removeLicenseChangeListener(Listener listener) {
    log.debug("removeLicenseChangeListener " + listener);
    Watcher watcher = instance.get();
    if (watcher != null) {
      watcher.licenseStatusChangeListeners.remove(listener);
    }
  }

  private void refreshLicenseStatus() {
    log.trace("Watcher.refreshLicenseStatus");
    JRebelLicensing currentLicensing = licensingGetter.getLicensing2();
    if (currentLicensing != null) {
      // The returned status is not used here; the call is made only for what getLicensingStatus
      // does itself.
      currentLicensing.getLicensingStatus();
    }
  }

  /**
   * A null status is ignored. An invalid one first runs the trial-registration check, which may
   * start the retry timer. Fast polling ends only when a status arrives: if polling started at T
   * and a status comes at T+26 min, the age of 1,560,000 ms exceeds 1,500,000, so the interval
   * returns to 3600 and pollStartTime goes back to 0.
   */
  public static void gotSomeLicensingStatus(LicensingStatus status) {
    log.trace("Watcher.gotSomeLicensingStatus() " + status);
    Watcher watcher = instance.get();
    if (watcher != null) {

      synchronized (watcher) {
        if (status != null) {
          if (!status.isValid()) {
            isTrialRegistrationAPIAvailable();
          }

          // Under the usual equals contract, a null stored status counts as a change, so the first
          // real status always reaches the listeners.
          if (!status.equals(watcher.lastLicensingStatus)) {
            log.debug("detected change in license. notifying listeners");
            log.debug("previous: " + watcher.lastLicensingStatus);
            log.debug("new: " + status);
            watcher.licenseStatusChanged(status);
          }

         if (watcher.pollStartTime != 0) {
            long age = (System.currentTimeMillis() - watcher.pollStartTime); //ms
            log.trace("poller age is " + (age / 1000) + " seconds");
            
            if(age > 25 * 60 * 1000) {
              watcher.pollStartTime = 0;
              delayRefreshIntervalSeconds = 3600;
              log.trace("poller stopped");
            }
          }
        }
      }
    }
  }

  /**
   * Stores the status before notifying listeners. An exception from one listener is logged and the
   * rest are still called. Reached from gotSomeLicensingStatus while the monitor is held, but
   * public callers may call it without the lock.
   */
  public void licenseStatusChanged(LicensingStatus newStatus) {
    log.trace("Watcher.licenseStatusChanged() " + newStatus);
    this.lastLicensingStatus = newStatus;
    updateRefreshInterval(newStatus);
    for (Listener listener : licenseStatusChangeListeners) {
      try {
        listener.licenseStatusChanged(newStatus);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  private void updateRefreshInterval(LicensingStatus newStatus) {
    // A pending activation switches to 60-second polling and restarts the 25-minute clock.
    // notifyAll wakes the thread so it starts the shorter wait now instead of finishing a wait of
    // up to an hour. Any other status sets the interval back to 3600.
    if (newStatus.hasActivationStatus() && newStatus.getActivationStatus().isPending()) {
      delayRefreshIntervalSeconds = 60;
      pollStartTime = System.currentTimeMillis();
      synchronized(this) {
        notifyAll();
      }
    } else {
      delayRefreshIntervalSeconds = 3600;
    }
    log.trace("updateRefreshInterval to " + delayRefreshIntervalSeconds);
  }

  /**
   * Returns null both before init and while no status has been stored.
   */
  public static LicensingStatus getLastLicensingStatus() {
    Watcher initialized = instance.get();
    String message = initialized == null
      ? "instance is not initialized"
      : (initialized.lastLicensingStatus == null
        ? null
        : (initialized.lastLicensingStatus.toString()));
    log.trace("Watcher.getLastLicensingStatus() " + message);
    return initialized == null ? null : initialized.lastLicensingStatus;
  }

  public static void wakeup() {
    Watcher watcher = instance.get();
    if (watcher != null) {
      synchronized(watcher) {
        watcher.notifyAll();
      }
    }
  }

  static boolean isApiAvailabilityCheckTimerPresented() {
    return licenseAvailCheckTimer.get() != null;
  }

  /**
   * Locks Watcher.class, not the instance monitor. If a licensing object exists, the stored flag
   * is updated from it; otherwise the old flag is kept. Without a license, the method returns the
   * flag and, when that is false, starts the retry timer if none exists. With a license, it stops
   * the timer and returns the flag.
   */
  private synchronized static boolean checkTrialRegistrationAPIAvailable() {
    log.trace("Watcher is checking trialRegistrationAPIAvailable status");
    JRebelLicensing currentLicensing;
    Watcher initialized = instance.get();
    if(initialized != null) {
      currentLicensing = initialized.licensingGetter.getLicensing2();
      if (currentLicensing != null) {
        trialRegistrationAPIAvailable.set(currentLicensing.isTrialRegistrationAvailable());
      }
    } else currentLicensing = null;

    LicensingStatus status = getLastLicensingStatus();
    boolean licenseFound = status == null ? false : status.hasLicense();

    if(!licenseFound) {
      boolean result;
      if (!trialRegistrationAPIAvailable.get()) {
        result = false;
        
        if(licenseAvailCheckTimer.get() == null) {
          log.trace("Create timer to check Registration API availability, delay is " + delayApiAvailabilityCheck + "ms");
          final Timer timer = new Timer("JRRegAPIAvailCheckTimer", true); //represents daemon timer
          // The timer is created before compareAndSet; if another one was installed first, this
          // new one is cancelled, so at most one keeps running.
          if(licenseAvailCheckTimer.compareAndSet(null, timer)) {
            timer.schedule(new TimerTask() {
              @Override
              public void run() {
                // The task calls this method again, which is allowed because Java locks are
                // reentrant. On success it cancels its own timer; compareAndSet(timer, null)
                // clears the slot only if it still holds this timer.
                if (checkTrialRegistrationAPIAvailable()) {
                  log.trace("LicenseAPI is available, timer is cancelling");
                  timer.cancel();
                  timer.purge();
                  licenseAvailCheckTimer.compareAndSet(timer, null);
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
      } else { //api is available
        result = true;
      }
      return result;
    } else { //licence was found
      log.trace("Don't create timer task because license found");
      stopConnectionCheckTimer();
      return trialRegistrationAPIAvailable.get();
    }
  }

  public synchronized static void stopConnectionCheckTimer() {
    // getAndSet(null) makes sure only one caller cancels a given timer.
    Timer timer = licenseAvailCheckTimer.getAndSet(null);
    if(timer != null) {
      timer.cancel();
      timer.purge();
    }
  }

  public synchronized static void dispose() {
    // The instance is cleared first, so static entry points see no watcher while the teardown
    // runs. Joining makes sure the refresh thread has exited before this returns; if the joining
    // thread is interrupted, it stops waiting and goes on.
    Watcher theInstance = instance.getAndSet(null);
    stopConnectionCheckTimer();
    trialRegistrationAPIAvailable.set(false);

    if (theInstance != null) {
      theInstance.lastLicensingStatus = null;
      theInstance.licenseStatusChangeListeners.clear();
      
      Thread refresht = theInstance.refreshThread;
      if (refresht != null) {
        refresht.interrupt();
        try {
          refresht.join();
        } catch (InterruptedException e) {
        }
      }
      theInstance.refreshThread = null;
    }
  }

  public static boolean isTrialRegistrationAPIAvailable() {
    boolean result = checkTrialRegistrationAPIAvailable();
    log.trace("trialRegistrationAPIAvailable=" + result);
    return result;
  }

  /**
   * When reached through gotSomeLicensingStatus, each call runs on the reporting thread while that
   * thread holds the watcher monitor.
   */
  public interface Listener {
    void licenseStatusChanged(LicensingStatus newStatus);
  }
}
