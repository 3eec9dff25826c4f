/*
 * Refreshes a license-server lease and returns the lease to use. A valid lease found in local
 * storage wins and the server is not contacted. Otherwise up to four steps run in order through
 * LeaseState: update the current lease, request a new lease twice, then make a last request that
 * can fall back to the old lease. A step runs only while no earlier step has produced a lease. New
 * leases are offline (stored locally, duration from config) or online, depending on the shared
 * keep-offline setting, which recoverLease can switch off during the same refresh.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Its only instance state is the server client; the keep-offline flag and the stored offline lease
 * are reached through static accessors and shared with other code.
 */
final class LeaseManager {
  private final static LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing-LS");
  public interface LeaseSource { Lease acquire(); }
  private final LeaseServerClient server;

  LeaseManager(LeaseServerClient server) { this.server = server; }

  /**
   * The input may be null. The result is the lease from the first step that returned one; the last
   * step either returns a lease or throws. An ActivationException from any step ends the refresh,
   * except the fault code handled in recoverLease.
   */
  public final Lease refreshLease(final Lease lease) throws LicenseServerException, ActivationException {
    final Lease offlineLease = loadOfflineLease();

    if (offlineLease != null) {
      return offlineLease;
    } else {
      // Example: null stays null, and a lease whose offline info is lost becomes null, so
      // tryUpdate skips the server and the chain goes on to request a new lease.
      final Lease current = discardExpiredLease(lease);
      log.info("Trying to update lease with the License Server. {}", current);
      final long started = System.currentTimeMillis();
      // each step runs only until one of them yields a new lease
      final LeaseState updated = LeaseState.staleOf(current)
              .renewIfNeeded(this::tryUpdate)
              .renewIfNeeded(this::retryFirst)
              .renewIfNeeded(this::retrySecond)
              .renewIfNeeded(this::fallbackOnFailure);
      final Lease response = updated.getLease();
      log.info("Lease updated in {}ms (lease = {}).", System.currentTimeMillis() - started, response);
      return response;
    }

  }

  private static Lease discardExpiredLease(final Lease lease) {
    if (lease != null && lease.isOfflineInfoLost()) {
      log.info("Offline lease information lost - will get new lease");
      return null;
    }
    return lease;
  }


  /**
   * Returns null without a network call when there is no lease. On a server failure it waits 3
   * seconds and returns null so the next step runs. ActivationException is not caught.
   */
  private Lease tryUpdate(final Lease lease) throws ActivationException {
    if (lease != null) {
      try {
        return server.updateLease(lease);
      } catch (final LicenseServerException e) {
        log.info("Lease update failed for '{}', {}", lease, e.getMessage());
        Sleeper.sleep(TimeUnit.SECONDS.toMillis(3));
      }
    }
    return null;
  }

  private Lease retryFirst(final Lease lease) throws ActivationException {
    return recoverLease(lease, 1);
  }

  private Lease retrySecond(final Lease lease) throws ActivationException {
    return recoverLease(lease, 2);
  }

  /**
   * retryNo is only used in the log. A server failure waits 5 seconds and returns null.
   */
  private Lease recoverLease(final Lease lease, final int retryNo) throws ActivationException {
    if (lease != null) {
      log.info("Lease update failed (lease = '{}'). Trying to recover by requesting a new lease .. {}", lease, retryNo);
    }
    try {
      return acquireLease();
    } catch (final ActivationException e) {
      // For this fault code, keep-offline is turned off and null is returned, so the next step
      // requests an online lease instead of an offline one; any other activation fault is
      // rethrown.
      if (e.getFaultCode() == 25) {
        log.info("Offline leases forbidden - switching off keep-offline");
        LeaseSettings.getInstance().setKeepOffline(false);
      } else {
        throw e;
      }
    } catch (final LicenseServerException e) {
      log.info("First lease create failed: {}", e.getMessage());
      Sleeper.sleep(TimeUnit.SECONDS.toMillis(5));
    }
    return null;
  }

  /**
   * The last step does not pause. leaseOrNull is the lease after discardExpiredLease, so a lease
   * with lost offline info can't be used as the fallback here.
   */
  private Lease fallbackOnFailure(final Lease leaseOrNull) throws ActivationException, LicenseServerException {
    try {
      return acquireLease();
    } catch (final LicenseServerException e) {
      if (leaseOrNull != null && leaseOrNull.isValid()) {
        // falling back to existing lease
        log.warn("Lease updates failed, but existing lease was still valid - using that one.");
        return leaseOrNull; // the earlier lease
      } else {
        log.warn("Lease update FAILED! License Server licensing will now expire!");
        throw e;
      }
    }
  }

  /**
   * A chain step; returning null means "no new lease" and passes the same lease on to the next
   * step.
   */
  private interface LeaseRefresher {
    Lease update(Lease lease) throws LicenseServerException, ActivationException;
  }

  /**
   * Immutable; fresh is true once a step has produced a lease.
   */
  private static final class LeaseState {
    private final Lease lease;
    private final boolean fresh;

    private static LeaseState freshOf(final Lease lease) { return new LeaseState(lease, true); }

    private static LeaseState staleOf(final Lease lease) { return new LeaseState(lease, false); }

    private LeaseState(final Lease lease, final boolean fresh) {
      this.lease = lease;
      this.fresh = fresh;
    }

    private boolean isFresh() {
      return fresh;
    }

    private Lease getLease() {
      return lease;
    }

    /**
     * Example: staleOf(L) with tryUpdate returning L2 gives freshOf(L2), and every later call
     * returns that state without running its refresher. A null result keeps the stale state, so
     * the next refresher still receives L.
     */
    private LeaseState renewIfNeeded(final LeaseRefresher refresher) throws LicenseServerException, ActivationException {
      if (fresh) return this;
      final Lease updated=refresher.update(lease);
      return updated == null ? this : freshOf(updated);
    }
  }

  /**
   * The setting is read on each call, so a switch-off made in recoverLease affects the later
   * attempts of the same refresh.
   */
  private Lease acquireLease() throws LicenseServerException, ActivationException {
    return isOfflineKeepEnabled() ? acquireOfflineLease() : acquireOnlineLease();
  }

  private static boolean isOfflineKeepEnabled() { return LeaseSettings.getInstance().isKeepOffline(); }

  private Lease acquireOfflineLease() throws LicenseServerException, ActivationException {
    final Lease lease = server.createLease(getOfflineLeaseDuration(), true);
    // Stores the new lease locally so the next refreshLease can return it through loadOfflineLease
    // without the server.
    lease.storeOffline();
    log.info("Offline lease successfully acquired. Lease: {}", lease);
    return lease;
  }

  // configured duration, clamped to the range 1..15
  private static int getOfflineLeaseDuration() {
    // Defaults to 7 when the setting is absent; e.g. 0 becomes 1 and 30 becomes 15.
    final int duration = RebelConf.getInteger("rebel.ide.offline_lease_duration", 7);
    return Math.min(Math.max(duration, 1), 15);
  }

  private Lease acquireOnlineLease() throws LicenseServerException, ActivationException {
    final Lease lease = server.createOnlineLease();
    log.info("Online lease successfully acquired. Lease: {}", lease);
    return lease;
  }

  /**
   * Returns null both when nothing is stored and when the stored lease is invalid; in the invalid
   * case the stored lease is also cleared from the settings.
   */
  private static Lease loadOfflineLease() {
    final Lease offline = Lease.loadFromStorage();
    if (offline != null) {
      if (offline.isValid()) {
        log.info("Lease : {}", offline);
        return offline;
      } else {
        LeaseSettings.getInstance().clearOfflineLease();
      }
    } else {
      log.trace("No offline lease found from local storage");
    }
    return null;
  }

}
