/*
 * Produces a usable lease from a missing or stale one by trying, in turn, a valid stored offline
 * token, a server update and fresh lease requests, pausing after some failures. Each lease
 * received from the server is passed through the LeaseUpdater before use. updateLease,
 * recoverLease and requireValidLease run in that order, each passing its result to the next, and
 * only requireValidLease rethrows a LeaseException when it still has no lease.
 */
package com.talnolio.javarebel;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

final class LeaseRenewer {

    private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

    private final LicenseServerClient client;
    private final LeaseUpdater updater;

    LeaseRenewer(final LicenseServerClient client, final LeaseUpdater updater) {
        this.client = client;
        this.updater = updater;
    }

    /**
     * Renews specified lease. Handles problems that might occur during
     * lease renewal.
     * Tries (in order):
     * - Try to get lease from local store
     * - Try to renew lease
     * - Try to create new lease
     *
     * @param origLease Lease to renew. Could be null, then a local offline lease or a new lease is used.
     * @return Updated lease. Is not null.
     * @throws LeaseException in case all options to update the lease fail.
     * @throws Licensing.ActivationException in case all options to update the lease fail.
     */
    @Nonnull
    public Lease renewLease(Lease origLease) throws LeaseException, Licensing.ActivationException {
        // A null lease first tries the offline store, then a new lease. If that request fails,
        // lease stays null: updateLease skips it, recoverLease requests again and waits 5 s on
        // failure, and requireValidLease makes a third request before throwing.
        Lease lease = origLease;

        if (lease == null) {
            try {
                lease = fetchOrCreateLease();
                if (lease != null) {
                    return lease;
                }
            } catch (LeaseException e) {
                LOG.warn("Inital lease create failed: {}", e.getMessage());
            }
        } else {
            // A valid offline lease is returned unchanged without contacting the server; an online
            // or expired one goes on to be updated.
            if (lease.isOffline() && lease.isValid()) {
                return lease;
            }
        }

        LOG.info("Trying to update lease with the License Server. {}", lease);

        final long begin = System.currentTimeMillis();
        // Example: an expired online lease whose update fails is returned by updateLease after 3
        // s, recoverLease requests a new one, and requireValidLease requests again only if that
        // also failed.
        final Lease updatedLease =
                requireValidLease(recoverLease(updateLease(lease)));
        LOG.info("Lease updated in {}ms (lease = {}).", (System.currentTimeMillis() - begin), updatedLease);

        return updatedLease;
    }

    /**
     * On a failed update the original lease is returned after a 3-second pause, so recoverLease
     * decides by its validity.
     */
    private Lease updateLease(Lease lease) throws Licensing.ActivationException {
        if (lease == null) return null;
        try {
            return applyUpdate(client.updateLease(lease));
        } catch (LeaseException e) {
            LOG.info("Lease update failed for '{}', {}", lease, e.getMessage());
            // Wait 3 seconds
            ThreadSleeper.sleep(TimeUnit.SECONDS.toMillis(3));
            return lease;
        }
    }

    /**
     * A still-valid lease passes through; otherwise one new lease is requested, and on failure the
     * same lease is returned after 5 seconds so requireValidLease can try once more.
     */
    private Lease recoverLease(Lease lease) throws Licensing.ActivationException {
        if (lease == null || !lease.isValid()) {
            LOG.info("Lease update failed (lease = '{}'). Trying to recover by requesting a new lease ..", lease);
            try {
                return createLease();
            } catch(LeaseException e) {
                LOG.info("First lease create failed: {}", e.getMessage());
                // Wait 5 seconds
                ThreadSleeper.sleep(TimeUnit.SECONDS.toMillis(5));
                return lease;
            }
        } else {
            // still valid
            return lease;
        }
    }

    /**
     * Last step: a missing or invalid lease gets one more request, and a LeaseException from it is
     * rethrown to renewLease's caller.
     */
    private Lease requireValidLease(Lease lease) throws Licensing.ActivationException, LeaseException {
        if (lease == null || !lease.isValid()) {
            try {
                return createLease();
            } catch(LeaseException e) {
                LOG.warn("Lease update FAILED! License Server licensing will now expire!");
                throw e;
            }
        } else {
            return lease;
        }
    }

    @Nonnull
    private Lease applyUpdate(Lease updatedLease) {
        // Every server lease passes through here; with LeaseUpdateAdapter this is the ZTLM
        // migration check.
        return this.updater.applyLease(updatedLease);
    }

    @Nonnull
    private Lease fetchOrCreateLease() throws LeaseException, Licensing.ActivationException {
        // A stored token is used only when valid; loadOfflineLease deletes one that is not.
        final Lease lease = loadOfflineLease();
        if (lease != null) {
            return lease;
        } else {
            LOG.info("Contacting License Server");
            return createLease();
        }
    }

    @Nonnull
    private Lease createLease() throws LeaseException, Licensing.ActivationException {
        // Passes -1 as the offline-days argument, the same value LeaseManager.activate uses.
        final Lease newLease = applyUpdate(client.requestLease(-1));
        LOG.info("Lease successfully acquired. Lease: {}", newLease);
        return newLease;
    }

    /**
     * Returns null both when nothing is stored and when the stored lease is not valid, deleting
     * the invalid one first.
     */
    private static Lease loadOfflineLease() {
        final Lease ofl = Lease.loadOffline();
        if (ofl != null) {
            if (ofl.isValid()) {
                LOG.infoEcho("Found offline lease from local storage.. executing JRebel with offline licensing.");
                LOG.info("Lease : {}", ofl);
                return ofl;
            } else {
                // Offline token is obsolete - clear it from local storage in order to omit loading obsolete token next time
                OfflineLeaseStore.deleteOfflineLease();
            }
        } else {
            LOG.trace("No offline lease found from local storage");
        }
        return null;
    }

    /**
     * Holds request path and field-name constants along with the single callback that receives
     * server leases.
     */
    public interface LeaseUpdater {
        String LICENSE_STATUS_PATH = "/jrebel/license-status";
        String LEASES_PATH = "/jrebel/leases";
        /**
         * Takes one argument; e.g. formatting with "abc" gives "/jrebel/leases/abc", the same
         * result as LEASE_DELETE_PATH_FORMAT.
         */
        String LEASE_PATH_FORMAT = LEASES_PATH + "/%s";
        String LEASE_DELETE_PATH_FORMAT = LEASES_PATH + "/%s";
        String STATISTICS_PATH = "/jrebel/statistics";
        String BULK_STATISTICS_PATH = "/agent/bulk-statistics";
        String CLIENT_STATE_PATH_FORMAT = "/api/rebel-client/state/%s";
        String ON_REACTIVATE_PATH = "/agent/on-reactivate";
        String CLIENT_MIGRATED_PATH = "/agent/client-migrated";
        String FEATURES_PATH = "/agent/features";
        String USERNAME_KEY = "username";
        String GUID_KEY = "guid";
        String OLD_GUID_KEY = "oldGuid";
        String CLIENT_TIME_KEY = "clientTime";
        String TOKEN_KEY = "token";
        String DURATION_KEY = "duration";
        String REDEPLOYS_KEY = "redeploys";
        String RANDOMNESS_KEY = "randomness";
        String OFFLINE_KEY = "offline";
        String OFFLINE_DAYS_KEY = "offlineDays";
        String REBEL_VERSION_KEY = "rebelVersion";
        String CLIENT_PROTOCOL_VERSION_KEY = "clientProtocolVersion";
        String SIGNATURE_KEY = "signature";
        String DEFINED_USER_ID_KEY = "definedUserId";
        String PRODUCT_KEY = "product";
        String SUCCESS_KEY = "success";
        String ERROR_KEY = "error";

        /**
         * Receives each lease the server returns and gives back the lease to use instead, which
         * may come from a different server.
         */
        Lease applyLease(Lease lease);
    }

}
