package com.talnolio.javarebel;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.bundled.org.apache.commons.lang.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang.builder.ToStringStyle;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import com.talnolio.javarebel.conf.RebelConfig;

/**
 * Process-wide singleton that holds the current lease and client. It also forwards redeploy
 * statistics to the server.
 */
public final class LeaseManager implements StatisticsCollector.RedeployStatisticsListener {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

  private static LeaseManager instance;

  private ProxyProvider proxyProvider;

  private volatile LicenseServerClient client;
  //valid != null if lease is created successfully
  private volatile LicenseServerLease lease;
  //null == new lease has not been requested yet. true/false == last attempt to acquire lease was successful/not successful
  private volatile Boolean leaseAcquired;

  private LeaseManager() {
    StatisticsCollectorFactory.getInstance().addRedeployStatisticsObserver(this);

    //setup client
    replaceClient(new LicenseServerClient(proxyProvider, RebelConfig.getLicenseServerConfig()));
    logger.debug("LeaseManager added as RedeployStatisticsObserver. client is: {}", client);
  }

  private synchronized LicenseServerLease acquireLease() throws Licensing.ActivationException {
    // A valid stored offline lease always wins over contacting the server.
    LicenseServerLease offlineLease = getOfflineLease();
    if (offlineLease != null) {
      return offlineLease;
    }
    logger.info("Contacting License Server");
    LicenseServerLease lease = acquireLeaseFromServer();
    if (lease == null) return null;
    if (lease.isValidNow()) {
      logger.info("Lease successfully acquired. Lease: {}", lease);
      return lease;
    } else {
      return null;
    }
  }

  /**
   * 1. If offline lease exists and valid now, returns it.
   * 2. If offline lease exists, but is *not* valid now, it is deleted.
   * 3. If no offline lease exists or the offline was *not* valid now, null is returned.
   */
  public synchronized LicenseServerLease getOfflineLease() {
    LicenseServerLease offlineLease = LicenseServerLease.loadOffline();
    if (offlineLease != null) {
      if (offlineLease.isValidNow()) {
        logger.infoEcho("Found offline lease from local storage.. executing JRebel with offline licensing.");
        logger.info("Lease : {}", offlineLease);
        this.lease = offlineLease;
        return this.lease;
      } else {
        // An expired offline lease is removed only locally. The server-side seat is not released.
        deleteOfflineSeatQuietly();
      }
    } else {
      logger.trace("No offline lease found from local storage");
    }
    return null;
  }

  public LeaseResponse.LeaseToken acquireToken() throws LicenseServerException, Licensing.ActivationException {
    // A fresh client is built and only takes over after fetchToken succeeds. If fetchToken throws,
    // the previous client stays.
    LicenseServerClient wannabeClient = new LicenseServerClient(proxyProvider, RebelConfig.getLicenseServerConfig());
    LeaseResponse.LeaseToken token = wannabeClient.fetchToken();
    //update only after successful connection
    replaceClient(wannabeClient);
    // Dropped so that the next getOrRefreshLease acquires a lease through the new client.
    lease = null;
    return token;
  }

  public LeaseResponse.LeaseToken getStatus() throws LicenseServerException, Licensing.ActivationException {
    return client.getStatus();
  }

  private synchronized LicenseServerLease acquireLeaseFromServer() throws Licensing.ActivationException {
    if (isClientUnconfigured()) {
      throw new Licensing.ActivationException(6, null);
    }
    try {
      return requestNewLease();
    } catch (LicenseServerException e) {
      logger.warn("Failed to acquire License Server lease! {}", e.getMessage());
      // On a server error the current lease is returned, which may be null or already expired.
      // Callers recheck isValidNow.
      return lease;
    }
  }

  private boolean hasValidLease() {
    // Without server configuration, server licensing does not apply, so the lease counts as valid.
    if (isClientUnconfigured()) return true;

    if (lease == null) {
      return false;
    }
    if (leaseAcquired != null && leaseAcquired) {
      return true;
    }
    return false;
  }

  private LicenseServerLease requestNewLease() throws LicenseServerException, Licensing.ActivationException {
    // Reset first so that leaseAcquired stays null if requestLease throws. -1 requests an online
    // lease, while goOffline passes a duration in seconds.
    leaseAcquired = null;
    LicenseServerLease lease;
    lease = client.requestLease(-1);
    leaseAcquired = true;

    // store the seat count locally
    AuthTokenStore.saveSeats(lease.getSeats());

    return lease;
  }

  private boolean isClientUnconfigured() {
    return client == null || client.getServerConfig() == null;
  }

  public synchronized LicenseServerLease getOrRefreshLease() throws LicenseServerException, Licensing.ActivationException {
    if (lease == null) {
      // no lease yet at all
      lease = acquireLease();
      // A lease that is valid now is returned at once, with no update round-trip.
      if (lease != null && lease.isValidNow()) {
        return lease;
      }
    } else if (lease.isOffline() && lease.isValidNow()) {
      return lease;
    } // else try to extend online lease

    logger.info("Trying to update lease with the License Server.");
    long start = System.currentTimeMillis();

    if (lease != null) {
      try {
        // Whether the update worked is judged by isValidNow below, not by this call returning.
        client.updateLease(lease);
      } catch (LicenseServerException e) {
        logger.info("Lease update failed for '{}', {}", lease, e.getMessage());
        ThreadUtils.sleep(TimeUnit.SECONDS.toMillis(3));
      }
    }

    // There are up to two attempts at a new lease, with a 3 s pause after a failed update and a 5
    // s pause after the first failed create. Only the last failure propagates.
    if (lease == null || !lease.isValidNow()) {
      logger.info("Lease update failed (lease = '{}'). Trying to recover by requesting a new lease ..", lease);
      try {
        lease = requestNewLease();
      } catch (LicenseServerException e) {
        logger.info("First lease create failed: {}", e.getMessage());
        ThreadUtils.sleep(TimeUnit.SECONDS.toMillis(5));
      }
    }

    if (lease == null || !lease.isValidNow()) {
      try {
        lease = requestNewLease();
      } catch (LicenseServerException e) {
        logger.warn("Lease update FAILED! License Server licensing will now expire!");
        throw e;
      }
    }

    logger.info("Lease updated in {}ms (lease = {}).", (System.currentTimeMillis() - start), lease);
    return lease;
  }

  private void submitRedeployStatistics(StatisticsCollector.RedeployStatisticsEvent ev) {
    if (isClientUnconfigured()) {
      return;
    }
    boolean online = false;
    // The lease state is read under the lock, but the network submission runs outside it so that
    // other callers are not blocked.
    synchronized (this) {
      if (lease != null && !lease.isOffline()) {
        online = true;
      }
    }
    if (online) {
      logger.trace("Class reloaded. Submitting statistics to server ..");
      if (client.submitStatistics(ev, false)) {
        logger.info("Class reload statistics submitted to License Server.");
        return;
      }
    } else {
      if (client.submitStatistics(ev, true)) {
        logger.info("Class reload statistics submitted to License Server.");
        return;
      }
      logger.info("Class reloaded. Submitting statistics to LS failed, but that's okay.");
    }
  }

  /**
   * Obtains an offline token from the License Server.
   * Saves token to local storage, if successful.
   */
  public void goOffline(int seconds) throws Licensing.ActivationException {
    logger.info("going offline ..");
    if (isClientUnconfigured()) {
      throw new Licensing.ActivationException(6, null);
    }
    try {
      LicenseServerLease offlineLease = client.requestLease(seconds);
      offlineLease.saveOffline();
      // The in-memory lease is cleared so that the next acquire loads the saved offline lease from
      // storage.
      lease = null;
      logger.infoEcho("Successfully acquired an offline token. Valid until {}", offlineLease.getValidUntilText());
    } catch (LicenseServerException e) {
      logger.warnEcho("Unable to acquire the offline token! {}", e.getMessage());
      throw new Licensing.ActivationException(5, e, e.getDetails());
    }
  }

  /**
   * Frees up the seat on the server side and deletes the offline file (if successful).
   */
  public void releaseOfflineSeat() throws Licensing.ActivationException {
    if (isClientUnconfigured()) {
      throw new Licensing.ActivationException(6, null);
    }
    LicenseServerLease offlineLease = AuthTokenStore.load();
    if (offlineLease == null) {
      logger.infoEcho("No offline token exists.. nothing to be done!");
    } else {
      try {
        logger.info("Deleting lease on server-side ..");
        // The local token is deleted only after the server confirms the release. Otherwise the
        // seat stays occupied and the file is kept.
        if (client.releaseLease(offlineLease)) {
          clearOfflineLease();
          logger.infoEcho("Offline seat successfully deactivated.");
        } else {
          logger.info("Deleting lease on server side failed! Seat on the server will remain occupied!");
          logger.info("  -- BTW, this operation is not supported for License Server versions earlier than 2.0.4!");
          // This exception is caught just below and rethrown wrapped, still with code 20.
          throw new Licensing.ActivationException(20, null);
        }
      } catch (Exception ex) {
        logger.errorEcho("Following error occured when removing offline token: {}", ex.getMessage());
        throw new Licensing.ActivationException(20, ex);
      }
    }
  }

  public static boolean hasOfflineLease() {
    // Only checks that a stored lease exists. Neither its signature nor its validity is checked.
    return (AuthTokenStore.load() != null);
  }

  public void deleteExpiredOfflineSeat() {
    LicenseServerLease offlineLease = AuthTokenStore.load();
    if (offlineLease != null && !offlineLease.isValidNow()) {
      clearOfflineLease();
      logger.infoEcho("Local expired offline seat deleted.");
    }
  }

  private void deleteOfflineSeatQuietly() {
    try {
      clearOfflineLease();
      logger.infoEcho("Local offline seat deleted. Warning: seat was NOT freed up on the server!");
    } catch (Exception ex) {
      // Errors are logged, never thrown, so callers continue without a lease.
      logger.errorEcho("Following error occured when removing offline token: " + ex.getMessage());
    }
  }

  private void clearOfflineLease() {
    AuthTokenStore.delete();
    this.lease = null;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
            .append("lease", this.lease)
            .toString();
  }

  private synchronized boolean ensureValidLease() {
    // At most one server attempt is made, and any exception is swallowed. The result depends only
    // on whether a lease is valid now afterwards.
    if (lease == null || !lease.isValidNow()) {
      logger.warn("No valid LS lease! Attempting to recover by acquiring lease synchronously!");
      try {
        lease = acquireLeaseFromServer();
      } catch (Exception e) {
        logger.warn("Lease create failed: {}", e.getMessage());
      }
    }
    if (lease != null && lease.isValidNow()) {
      return true;
    } else {
      return false;
    }
  }

  public static synchronized LeaseManager getInstance() {
    if (instance == null) {
      instance = new LeaseManager();
    }
    return instance;
  }

  /**
   * Queries the seat count from the License Server client.
   *
   * @throws Licensing.ActivationException when the client is not configured
   */
  public int getSeats() throws Licensing.ActivationException {
    if (isClientUnconfigured()) {
      throw new Licensing.ActivationException(6, null);
    }
    return client.getFreeSeats();
  }

  @Override
  public void onRedeployStatisticsEvent(StatisticsCollector.RedeployStatisticsEvent event) {
    logger.debug("LeaseManager.onRedeployStatisticsEvent");
    submitRedeployStatistics(event);
  }

  public void setServerUrl(String url) {
    client.setServerUrl(url);
  }

  public void connectClient() {
    if (isClientUnconfigured()) {
      throw new IllegalStateException("LS client not configured");
    }
    client.connect();
  }

  public void setProxyProvider(ProxyProvider proxyProvider) {
    this.proxyProvider = proxyProvider;
    replaceClient(new LicenseServerClient(proxyProvider, RebelConfig.getLicenseServerConfig()));
  }

  private void replaceClient(LicenseServerClient newClient) {
    // The old client is closed before the swap, so a call still running on it may fail.
    if (client != null) client.close();
    client = newClient;
  }

}
