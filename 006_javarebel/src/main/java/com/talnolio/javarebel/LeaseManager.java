package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.LicenseServerConfig;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

/**
 * Single process-wide holder of the License Server client and the current lease. Methods that
 * replace the lease are mostly synchronized; client and lease are volatile for the readers that
 * are not.
 */
public final class LeaseManager
implements StatisticsCollector.RedeployStatisticsListener {
    
	private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");
    
	// singleton instance
    private static LeaseManager instance;

    private volatile LicenseServerClient client;
    
    private volatile OfflineLease lease;

    private volatile Boolean leaseRequested;

    private ProxyProvider proxyProvider;

    /**
     * Registers itself as a redeploy statistics observer.
     */
    private LeaseManager() {
        // Registers before any client exists. An event arriving in between sees a null client,
        // which reportRedeploy treats as missing and ignores. proxyProvider is still null here, so
        // this first client has no proxy until setProxyProvider replaces it.
        StatisticsCollectorFactory.getInstance().addRedeployStatisticsObserver(this);
        replaceClient(new LicenseServerClient(proxyProvider, LicenseServerConfig.get()));
        logger.debug("LeaseManager added as RedeployStatisticsObserver. client is: {}", client);
    }
    
    /**
     * Acquires the lease synchronously.
     * Checks the local storage first.
     */
    private synchronized OfflineLease acquireLease()
		throws Licensing.ActivationException
	{
	    // A valid stored offline lease is used without contacting the server.
	    OfflineLease localLease = loadOfflineLease();
	    if (localLease != null) return localLease;

	    logger.info("Contacting License Server");

	    // A server lease already outside its window is dropped and null is returned. The result is
	    // not stored in the lease field here; renewLease does that.
	    OfflineLease newLease = acquireLeaseSync();
	    if (newLease != null && newLease.isValidNow()) {
	        logger.info("Lease successfully acquired. Lease: {}", newLease);
	        return newLease;
	    } else {
	        return null;
	    }
	}

    public final synchronized OfflineLease loadOfflineLease() {
        OfflineLease localLease = OfflineLease.loadOffline();
        if (localLease != null) {
            if (localLease.isValidNow()) {
                logger.infoEcho("Found offline lease from local storage.. executing JRebel with offline licensing.");
                logger.info("Lease : {}", localLease);
                lease = localLease;
                return lease;
            } else {
                // An expired stored lease is removed locally only, and its seat stays taken on the
                // server.
                deleteLocalOfflineSeat();
            }
        } else {
            logger.trace("No offline lease found from local storage");
        }
        return null;
    }
    
	public final LicenseServerProtocol.LicenseResponse activate()
		throws LicenseServerException, Licensing.ActivationException
	{
		LicenseServerClient newClient = new LicenseServerClient(proxyProvider, LicenseServerConfig.get());
		// The new client is activated before it replaces the old one. A failed activation leaves
		// the previous client and lease in place.
		LicenseServerProtocol.LicenseResponse resp = newClient.activate();
		replaceClient(newClient);
		
		// clean up existing lease, next lease acquisition will be done against new LS server
		lease = null;
		
		return resp;
	}
	
	public final LicenseServerProtocol.LicenseResponse checkLicense() throws LicenseServerException, Licensing.ActivationException {
		return client.checkLicense();
	}

    private synchronized OfflineLease acquireLeaseSync()
		throws Licensing.ActivationException
	{
	    if (isClientMissing()) {
			throw new Licensing.ActivationException(6, null);
		}
		
	    try {
	        return requestNewLease();
	    } catch (LicenseServerException e) {
	        logger.warn("Failed to acquire License Server lease! {}", e.getMessage());
	        // On a server error this falls back to whatever lease is already held, which may be
	        // null or expired.
	        return lease;
	    }
    }

    private boolean hasUsableLease() {
		if (isClientMissing()) {
			return true;
		}
		if (lease == null) {
			return false;
		}
		if (leaseRequested != null && leaseRequested) {
			return true;
		}
		return false;
	}

	/**
	 * Requests new lease.
	 * @throws LicenseServerException when lease request fails 
	 * @throws Licensing.ActivationException when license activation issues occur
	 */
	private OfflineLease requestNewLease()
		throws LicenseServerException, Licensing.ActivationException
	{
        // leaseRequested stays null if requestLease throws, and becomes true only after a lease
        // has come back.
        leaseRequested = null;
        // Passes -1 where goOffline passes the requested duration.
        OfflineLease request = client.requestLease(-1);
        leaseRequested = true;
        OfflineLeaseStorage.saveProductType(request.getProductType());
        return request;
	}

	private boolean isClientMissing() {
        return (client == null || client.getServerAddress() == null);
    }

	/**
	 * Updates existing lease with the LS, or if this fails acquires a new lease if necessary.
	 *
	 * @throws LicenseServerException only if we really couldn't get the lease
	 * @throws Licensing.ActivationException when license activation issues occur
	 */
	public final synchronized OfflineLease renewLease()
		throws LicenseServerException, Licensing.ActivationException
	{
        if (lease == null) {
            lease = acquireLease();
            if (lease != null && lease.isValidNow()) {
                return lease;
            }
        } else if (lease.isOffline() && lease.isValidNow()) {
            return lease;
        }

        logger.info("Trying to update lease with the License Server.");

        long time1 = System.currentTimeMillis();

        // Up to three server attempts follow: an update of the held lease, then two fresh
        // requests, with a 3 s pause and then a 5 s pause after failures. If all three fail, the
        // caller waits at least 8 s before the last exception is rethrown.
        if (lease != null) {
            try {
                client.updateLease(lease);
            } catch (LicenseServerException e) {
                logger.info("Lease update failed for '{}', {}", lease, e.getMessage());

                // wait before attempting to re-create the lease
                Sleeper.sleep(TimeUnit.SECONDS.toMillis(3));
            }
        }

        // A failed update does not discard a lease that is still inside its window.
        if (lease == null || ! lease.isValidNow()) {
            logger.info("Lease update failed (lease = '{}'). Trying to recover by requesting a new lease ..", lease);

            try {
                lease = requestNewLease();
            } catch (LicenseServerException e) {
                logger.info("First lease create failed: {}", e.getMessage());

                // wait longer before the last attempt
                Sleeper.sleep(TimeUnit.SECONDS.toMillis(5));
            }
        }

        if (lease == null || ! lease.isValidNow()) {
            try {
                lease = requestNewLease();
            } catch (LicenseServerException e) {
                logger.warn("Lease update FAILED! License Server licensing will now expire!");
                // Only this last failure reaches the caller. An ActivationException from any of
                // the attempts propagates at once.
                throw e;
            }
        }

        long time2 = System.currentTimeMillis();
        logger.info("Lease updated in {}ms (lease = {}).", time2 - time1, lease);
        return lease;
	}

	/**
	 * Notify this from any thread at any time
	 */
	private void reportRedeploy(StatisticsCollector.RedeployStatisticsEvent deploymentSummary) {
        if (isClientMissing()) {
            return;
        }
        
	    boolean trialDeployment;
	    // The lease is read under the lock, but statistics are sent outside it, so a slow server
	    // does not hold up lease renewal.
	    synchronized (this) {
	        // When there is no lease, or the lease is offline, the second argument to
	        // submitStatistics is true.
	        trialDeployment = lease == null || lease.isOffline();
	    }
	    
		if (!trialDeployment) {
		    logger.trace("Class reloaded. Submitting statistics to server ..");
		    if (client.submitStatistics(deploymentSummary, false)) {
		        logger.info("Class reload statistics submitted to License Server.");
		    }
		} else if (client.submitStatistics(deploymentSummary, true)) {
            logger.info("Class reload statistics submitted to License Server.");
        } else {
            logger.info("Class reloaded. Submitting statistics to LS failed, but that's okay.");
        }
	}

	public final void goOffline(int duration) throws Licensing.ActivationException {
        logger.info("going offline ..");
        
        if (isClientMissing()) {
            throw new Licensing.ActivationException(6, null);
        }

        try {
            OfflineLease offlineLease = client.requestLease(duration);
            // saveOffline stores only leases flagged offline. Clearing the field makes the next
            // renewLease pick up the stored lease through acquireLease.
            offlineLease.saveOffline();
            lease = null;
            logger.infoEcho("Successfully acquired an offline token. Valid until {}", offlineLease.getValidUntilText());
        } catch (LicenseServerException e) {
            logger.warnEcho("Unable to acquire the offline token! {}", e.getMessage());
            throw new Licensing.ActivationException(5, e, e.getDetails());
        }
	}

    public final void releaseOfflineSeat() throws Licensing.ActivationException {
        if (isClientMissing()) {
            throw new Licensing.ActivationException(6, null);
        }
        
        // Reads storage directly, without the signature check that loadOffline applies.
        OfflineLease localLease = OfflineLeaseStorage.load();

        if (localLease == null) {
            logger.infoEcho("No offline token exists.. nothing to be done!");
            return;
        }

        try {
            logger.info("Deleting lease on server-side ..");
            // The local copy is deleted only after the server confirms the release.
            boolean result = client.releaseLease(localLease);

            if (!result) {
                logger.info("Deleting lease on server side failed! Seat on the server will remain occupied!");
                logger.info("  -- BTW, this operation is not supported for License Server versions earlier than 2.0.4!");
                // This exception is caught by the handler below and rethrown wrapped in a new one
                // with the same code.
                throw new Licensing.ActivationException(20, null);
            } else {
                clearLocalLease();
                logger.infoEcho("Offline seat successfully deactivated.");
            }
        } catch (Exception e) {
            logger.errorEcho("Following error occured when removing offline token: {}", e.getMessage());
            throw new Licensing.ActivationException(20, e);
        }
    }

    public static boolean hasOfflineLease() {
        // True for any stored lease, including expired ones and ones whose signature would not
        // verify.
        return OfflineLeaseStorage.load() != null;
    }

    /**
     * Cleans up an expired offline lease
     */
    public final void cleanupExpiredOffline() {
        // Deletes the stored lease without releasing its seat on the server. It also drops
        // whatever lease is held in memory, online or offline.
        final OfflineLease offlineLease = OfflineLeaseStorage.load();
        if (offlineLease != null && ! offlineLease.isValidNow()) {
            clearLocalLease();
            logger.infoEcho("Local expired offline seat deleted.");
        }
    }

    private void deleteLocalOfflineSeat() {
        try {
            // Errors are logged and swallowed, so a failed delete does not abort loadOfflineLease.
            clearLocalLease();
            logger.infoEcho("Local offline seat deleted. Warning: seat was NOT freed up on the server!");
        } catch (Exception e) {
            logger.errorEcho("Following error occured when removing offline token: " + e.getMessage());
        }
    }
    
    private void clearLocalLease() {
    	OfflineLeaseStorage.delete();
    	lease = null;
    }

    @Override
	public final String toString() {
		return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
			.append("lease", lease)
			.toString();
	}

    private synchronized boolean ensureValidLease() {
        if (lease == null || ! lease.isValidNow()) {
            logger.warn("No valid LS lease! Attempting to recover by acquiring lease synchronously!");
            try {
                lease = acquireLeaseSync();
            } catch (Exception e) {
                logger.warn("Lease create failed: {}", e.getMessage());
            }
        }

        return (lease != null && lease.isValidNow());
    }

    /**
     * The class-level lock ensures the instance is created only once.
     */
    public static synchronized LeaseManager getInstance() {
        if (instance == null) {
            instance = new LeaseManager();
        }
        return instance;
    }

	public final int getAvailableSeats() throws Licensing.ActivationException {
	    if (isClientMissing()) {
	        throw new Licensing.ActivationException(6, null);
	    }
	    
	    return client.getAvailableSeats();
	}

	public final void onRedeployStatisticsEvent(StatisticsCollector.RedeployStatisticsEvent event) {
		logger.debug("LeaseManager.onRedeployStatisticsEvent");
		reportRedeploy(event);
	}
	
	public final void setClientName(String username) {
		client.setUsername(username);
	}
	
    /**
	 * Pings the License Server with the configured client.
	 * 
	 * @throws IllegalStateException when client is not configured.
	 */
	public final void pingServer() {
	    if (isClientMissing()) {
	        throw new IllegalStateException("LS client not configured");
	    }
	    
		client.ping();
	}

    public final void setProxyProvider(ProxyProvider proxyProvider) {
        this.proxyProvider = proxyProvider;
        // Builds a new client from the current configuration, and the previous client is closed.
        replaceClient(new LicenseServerClient(proxyProvider, LicenseServerConfig.get()));
    }

    private void replaceClient(LicenseServerClient newClient) {
        if (client != null) {
            client.close();
        }
        client = newClient;
    }
    
}
