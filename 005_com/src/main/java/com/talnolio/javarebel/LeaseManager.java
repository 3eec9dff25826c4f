package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.bundled.org.apache.commons.lang.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang.builder.ToStringStyle;
import org.zeroturnaround.bundled.org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

/**
 * Manages the lease held from the License Server.
 */
public final class LeaseManager implements StatisticsCollector.RedeployStatisticsListener {

	private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

	private static final int STATE_OK = 1;
	private static final int STATE_FAILED = 2;

	private ProxyProvider proxyProvider;

	// Current connection to the License Server
	private volatile LicenseServerClient client;

	// Currently held LS lease
	private ServerLease lease;

	/**
	 * Set on every update attempt, successful or not.
	 */
	private Calendar lastUpdateAttempt;
	/**
	 * Set only on success, as a clone of lastUpdateAttempt so the two fields never share one
	 * Calendar.
	 */
	private Calendar lastSuccessfullyUpdated;
	/**
	 * Tri-state: null while a request is pending or when no request could be made, then true or
	 * false once the server has answered.
	 */
	private volatile Boolean acquired;

	/**
	 * Starts at 0, which is neither STATE_OK nor STATE_FAILED, so updateLease() does nothing until
	 * a lease has been acquired.
	 */
	private int state;

	private static LeaseManager instance;

	// Renews the online lease while the agent runs (see scheduleUpdate())
	private final ScheduledExecutorService updater = Executors.newSingleThreadScheduledExecutor(
			new BasicThreadFactory.Builder().namingPattern("rebel-lease-updater").daemon(true).build());

	/**
	 * Private constructor, called from getInstance().
	 */
	private LeaseManager() {
		StatisticsCollectorFactory.getInstance().addRedeployStatisticsObserver(this);
		// proxyProvider is still null here; setProxyProvider() later swaps in a client built with
		// the real provider.
		setClient(new LicenseServerClient(proxyProvider));
		logger.debug("LeaseManager added as RedeployStatisticsObserver. client is: {}", client);
	}

	/**
	 * 1. first tries to load a valid offline lease
	 * 2. then acquires an online lease from the License Server (this can take a long time)
	 * 
	 * Notifies the IDE if no lease could be acquired.
	 */
	public final synchronized ServerLease acquireLease() {
		
		// trying to read existing offline lease from preferences
		ServerLease offlineLease = loadOfflineLease();
		// A valid stored lease wins and the server is not contacted; loadOfflineLease() has
		// already set the state to active.
		if (offlineLease != null) {
			return offlineLease;
		}

		logger.info("Contacting License Server");
		boolean acquiredNow = acquireLeaseNow();
		if (acquiredNow) { // lease fetched from the server
			setStateActive();
			scheduleUpdate();
			return lease;
		} else {
			notifyLicensingUnavailable();
			setStateFailed();
			return null;
		}
	}

	public final synchronized ServerLease loadOfflineLease() {
		ServerLease storedLease = ServerLease.loadOffline();
		if (storedLease != null) {
			if (storedLease.isValid()) {
				logger.infoEcho("Found offline lease from local storage.. executing JRebel with offline licensing.");
				logger.info("Lease : " + storedLease);
				this.lease = storedLease;
				setStateActive();
				return lease;
			}
			// Token has been expired since last run... delete the token.
			try {
				LicensePreferences.clearLease();
				logger.infoEcho("Local offline seat deleted. Warning: seat was NOT freed up on the server!");
			} catch (Exception e) {
				logger.errorEcho("Following error occured when removing offline token: " + e.getMessage());
			}
		} else {
			logger.debug("No offline lease found from local storage");
		}
		setStateFailed();
		return null;
	}

	/**
	 * for activation wizard in ide plugins
	 * 
	 * Tries to activate with a new client.
	 * 
	 * If successfull, use the new client from this point on.
	 */
	public final ServerResponse.LicenseTypeResponse activate() throws LicenseException {
		// The current client stays in use unless activation on this new client reports SUCCESS.
		LicenseServerClient client = new LicenseServerClient(proxyProvider);
		ServerResponse.LicenseTypeResponse response = client.activate();
		if ("SUCCESS".equals(response.statusCode)) {
			this.client = client;
		}
		return response;
	}

	/**
	 * For status info in ide plugins.
	 * 
	 * Fetches status info for the current client.
	 * 
	 */
	public final ServerResponse.LicenseTypeResponse fetchStatus() throws LicenseException {
		return client.status();
	}

	/**
	 * Acquires a new lease from the License Server and updates the state.
	 */
	private synchronized boolean acquireLeaseNow() {
		return tryAcquireLease(false);
	}
	
	
	private static Boolean isLeaseAcquired() {
		return getInstance().acquired;
	}

	/**
	 * First checks whether client has been set properly.
	 * 
	 * Tries to acquire a new lease and handles result for the call of @acquireLeaseNow().
	 */
	private boolean tryAcquireLease(boolean quetly) {
		// Reset first so a concurrent reader of acquired sees no stale answer while the request
		// runs.
		acquired = null;
		if (isClientInvalid()) {
			return false;
		}
		// -1 asks for an online lease; goOffline() passes a day count through this same call.
		ServerLease distributedLease = client.requestLease(-1);
		acquired = distributedLease != null;
		if (distributedLease != null) {
			// seems we are up and running again!
			lease = distributedLease;
			lastUpdateAttempt = Calendar.getInstance();
			lastSuccessfullyUpdated = (Calendar) lastUpdateAttempt.clone();
			// In quiet mode the caller sets the state and does the logging, and the auth token is
			// not saved.
			if (!quetly) {
				setStateActive();

				// save auth token to user pref
				LicensePreferences.saveAuthToken(lease.getAuthToken());
				logger.info("Lease successfully acquired. Lease: " + lease);
			}
		} else {
			lastUpdateAttempt = Calendar.getInstance();
			if (!quetly) {
				setStateFailed();
				logger.warn("Failed to acquire License Server lease!");
			}
		}
		return distributedLease != null;
	}

	/**
	 * Callers either return false or throw before any request is made when no server URL is
	 * configured.
	 */
	private boolean isClientInvalid() {
		return client == null || client.getServerUrl() == null;
	}

	/**
	 * Updates the lease, taking care of notifications; does nothing unless licensing is active.
	 */

	public final synchronized boolean updateLease() {
		// Only works in STATE_OK, so after a failure nothing is updated until acquireLease() or
		// obtainLicense() succeeds again.
		if (!isActive()) {
			return false;
		}

		// Checking if the current offline lease is still valid
		if (lease != null && lease.isOffline() && lease.isValid()) {
			return true;
		}

		logger.info("Trying to update lease with the License Server.");
		long start = System.currentTimeMillis();

		// try normal update first
		boolean done = lease != null && client.updateLease(lease);
		if (!done) {
			logger.info("Lease update failed (lease id = " + getLeaseId() + "). Trying to recover by requesting a new lease ..");
			// The retries wait 3 s and then 30 s while holding this monitor, so other synchronized
			// callers may block for more than 33 s.
			Threads.sleep(3000); // wait 3 seconds
			done = tryAcquireLease(true);
			if (!done) {
				// now this is somewhat serious - wait more and retry
				Threads.sleep(30000); // wait 30 seconds
				done = tryAcquireLease(true);
			}
			if (!done) {
				lastUpdateAttempt = Calendar.getInstance();
				logger.warn("Lease update FAILED! License Server licensing will now expire!");
				// Still true here, because tryAcquireLease(true) does not change the state.
				if (isActive()) { // notify only if licensing was active
					notifyLeaseUpdateFailed();
					setStateFailed();
				}
			} else {
				done = true;
			}
		}
		// The elapsed time includes any retry sleeps.
		if (done) {
			lastUpdateAttempt = Calendar.getInstance();
			lastSuccessfullyUpdated = (Calendar) lastUpdateAttempt.clone();
			setStateActive();
			long end = System.currentTimeMillis();
			logger.info("Lease successfully updated in " + (end - start) + " ms (lease id = " + getLeaseId() + ").");
			scheduleUpdate();
		}
		logger.trace("Lease after update: {}", lease);
		return done;
	}

	/**
	 * Schedules the next updateLease() of the online lease held, halfway through its remaining time.
	 */
	private void scheduleUpdate() {
		if (lease != null && !lease.isOffline()) {
			updater.schedule(new Runnable() {
				public void run() {
					updateLease();
				}
			}, updateDelay(lease, System.currentTimeMillis()), TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Half the time the lease has left at the given moment, but at least a minute apart.
	 */
	static long updateDelay(ServerLease lease, long now) {
		return Math.max(TimeUnit.MINUTES.toMillis(1), (lease.getValidUntil().getTimeInMillis() - now) / 2);
	}

	private Long getLeaseId() {
		if (lease != null) {
			return lease.getId();
		}
		return null;
	}

	private void reportRedeployStatistics(StatisticsCollector.RedeployStatisticsEvent event) {
		if (isClientInvalid()) {
			return;
		}
		boolean reloaded;
		// Only the lease read happens under the lock; the network submit runs outside it so it
		// cannot stall updateLease().
		synchronized (this) {
			reloaded = lease != null && !lease.isOffline();
		}
		if (reloaded) {
			logger.trace("Class reloaded. Submitting statistics to server ..");
			if (client.submitStatistics(event, false)) {
				logger.info("Class reload statistics submitted to License Server.");
			}
		} else {
			// With no lease or an offline lease, a failed submit is only logged.
			if (client.submitStatistics(event, true)) {
				logger.info("Class reload statistics submitted to License Server.");
			} else {
				logger.info("Class reloaded. Submitting statistics to LS failed, but that's okay.");
			}
		}
	}

	// /////////////////////////////// UI stuff
	// for activation wizard in ide plugins

	/**
	 * Throws exception if couldn't acquire the offline seat for the given number of days.
	 * 
	 * @throws Licensing.ActivationException
	 */
	public final boolean goOffline(int duration) throws Licensing.ActivationException {
		logger.info("going offline ..");
		if (isClientInvalid()) {
			throw new Licensing.ActivationException(6, null);
		}
		// The duration is passed as the number of offline days. The lease is stored locally only
		// when the server grants it.
		ServerLease offlineLease = client.requestLease(duration);
		if (offlineLease != null) {
			offlineLease.store();
			logger.infoEcho("Successfully acquired an offline token. Valid until " + offlineLease.getValidUntil());
			return true;
		} else {
			logger.warnEcho("Unable to acquire the offline token!");
			throw new Licensing.ActivationException(5, null, client.getLastError());
		}
	}

	/**
	 * 
	 * Throws exception if couldn't return offline seat.
	 * 
	 * @throws Licensing.ActivationException
	 */
	public final void returnOfflineSeat() throws Licensing.ActivationException {
		if (isClientInvalid()) {
			throw new Licensing.ActivationException(6, null);
		}
		ServerLease offlineLease = LicensePreferences.loadLease();
		if (offlineLease != null) {
			try {
				// Return seat on the server-side
				logger.info("Deleting lease on server-side ..");
				// The local token is cleared only after the server frees the seat; otherwise it is
				// kept so the return can be retried.
				if (client.deleteLease(offlineLease)) {
					// Clean local offline token information
					logger.info("Cleaning local offline token information");
					LicensePreferences.clearLease();
					logger.infoEcho("Offline seat successfully deactivated.");
				} else {
					logger.info("Deleting lease on server side failed! Seat on the server will remain occupied!");
					logger.info("  -- BTW, this operation is not supported for License Server versions earlier than 2.0.4!");
					throw new Licensing.ActivationException(20, null);
				}
			} catch (Exception e) {
				logger.errorEcho("Following error occured when removing offline token: " + e.getMessage());
				throw new Licensing.ActivationException(20, e);
			}

		} else {
			logger.infoEcho("No offline token exists.. nothing to be done!");
		}
	}

	/**
	 * Checks if offline token exists from before.
	 * 
	 * @return true if the token exists.
	 */
	public static boolean hasOfflineToken() {
		ServerLease offlineLease = LicensePreferences.loadLease();
		return offlineLease != null;
	}

	/**
	 * E.g in case of an expired lease.
	 */
	public static void removeExpiredOfflineSeat() {
		ServerLease offlineLease = LicensePreferences.loadLease();
		if (offlineLease != null && !offlineLease.isValid()) {
			// Token has been expired since last run... delete the token.
			LicensePreferences.clearLease();
			logger.infoEcho("Local expired offline seat deleted.");
		}
	}

	private static void removeOfflineSeat() {
		try {
			LicensePreferences.clearLease();
			logger.infoEcho("Local offline seat deleted. Warning: seat was NOT freed up on the server!");
		} catch (Exception e) {
			logger.errorEcho("Following error occured when removing offline token: " + e.getMessage());
		}
	}

	// ////////////////////////// end of UI stuff

	private synchronized ServerLease getLease() {
		return lease;
	}

	/**
	 * acquireLeaseNow() -> license
	 */
	public final License obtainLicense() {
		// On failure this returns an empty License carrying the error instead of null.
		boolean acquired = acquireLeaseNow();
		if (acquired) {
			License license = LicenseFactory.fromLease(getLease());
			license.validate();
			return license;
		} else {
			logger.info("Something went wrong while acquiring the lease .. run with debug logging and check the logs for details.");
			License license = License.empty();
			// Tells an unconfigured server apart from a server-side error.
			license.setError(new LicenseException(isClientInvalid() ? "License Server is not configured" : client.getLastError()));
			return license;
		}
	}

	@Override
	public final String toString() {
		return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE).append("lease", lease)
				.append("lastSuccessfullyUpdated", DateConverter.format(lastSuccessfullyUpdated))
				.append("lastUpdateAttempt", DateConverter.format(lastUpdateAttempt)).toString();
	}

	/**
	 * Makes at most one synchronous attempt, then reports on whatever lease is held afterwards.
	 */
	private synchronized boolean ensureValidLease() {
		if (lease == null || !lease.isValid()) {
			logger.warn("No valid LS lease! Attempting to recover by acquiring lease synchronously!");
			acquireLeaseNow();
		}
		return lease != null && lease.isValid();
	}

	@Deprecated
	private boolean isActive() {
		return state == STATE_OK;
	}

	@Deprecated
	private void setStateActive() {
		state = STATE_OK;
	}

	@Deprecated
	private void setStateFailed() {
		state = STATE_FAILED;
	}

	/**
	 * Lazily created under the class lock, so the constructor registers the statistics observer
	 * only once.
	 */
	public static synchronized LeaseManager getInstance() {
		if (instance == null) {
			instance = new LeaseManager();
		}
		return instance;
	}

	private static void notifyLicensingUnavailable() {
		logger.info("Sending IDE notifications for 'notifyLSInitializationFailed'.");
		IDENotificationsFactory.getInstance().notify("License Server licensing unavailable!",
				"Failed to acquire a seat from License Server.",
				IDENotifications.IDENotificationLevel.WARN, IDENotifications.IDENotificationType.LICENSE_SERVER);
	}

	private static void notifyLeaseUpdateFailed() {
		logger.info("Sending IDE notification for 'notifyLSLeaseUpdateFailed'.");
		IDENotificationsFactory.getInstance()
				.notify("License Server licensing has become unavailable!", "Failed to update the seat with License Server.",
						IDENotifications.IDENotificationLevel.WARN, IDENotifications.IDENotificationType.LICENSE_SERVER);
	}

	public final int getSeatCount() throws Licensing.ActivationException {
		if (isClientInvalid()) {
			throw new Licensing.ActivationException(6, null);
		}
		return client.getSeatCount();
	}

	@Override
	public final void onRedeployStatisticsEvent(StatisticsCollector.RedeployStatisticsEvent event) {
		logger.debug("LeaseManager.onRedeployStatisticsEvent");
		reportRedeployStatistics(event);
	}

	public final void setClientName(String clientName) {
		client.setClientName(clientName);
	}

	public final void setProxyProvider(ProxyProvider proxyProvider) {
		this.proxyProvider = proxyProvider;
		setClient(new LicenseServerClient(proxyProvider));
	}

	private void setClient(LicenseServerClient client) {
		// ensure the previous client gets closed
		if (this.client != null) {
			this.client.close();
		}
		this.client = client;
	}
}
