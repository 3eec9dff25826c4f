package com.talnolio.javarebel;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.bundled.org.apache.commons.lang.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang.builder.ToStringStyle;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector.RedeployStatisticsEvent;
import org.zeroturnaround.javarebel.StatisticsCollector.RedeployStatisticsListener;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import com.talnolio.javarebel.conf.ClientConfig;

/**
 * Contains all the logic of contacting License Server.
 */
public final class LeaseManager implements RedeployStatisticsListener {

  /** Logger. */
  private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing-LS");

  /** Current instance. */
  private static LeaseManager instance;

  /** Current lease, if one exists. */
  private volatile Lease lease;

  /** A flag indicating if lease is acquired. */
  private volatile Boolean acquired;

  /** Client for the License Server. */
  private volatile LeaseClient client;

  /** Proxy provider to use when connecting the license server. */
  private ProxyProvider proxyProvider;

  /** Constructor. */
  private LeaseManager() {
    // This registers before the client exists. Events arriving during construction see a null
    // client in isClientUnavailable and are dropped.
    StatisticsCollectorFactory.getInstance().addRedeployStatisticsObserver(this);
    // proxyProvider is always null here, because the constructor is private and the field is
    // unset. setProxyProvider later replaces this client.
    setClient(new LeaseClient(proxyProvider, ClientConfig.getInstance()));
    log.debug("LeaseManager added as RedeployStatisticsObserver. client is: {}", client);
  }

  /**
   * Fetches a lease.
   *
   * @return a lease, or <code>null</code> on failure
   * @throws ActivationException
   */
  private synchronized Lease fetchLease() throws ActivationException {

    Lease lease;

    // A valid offline lease always takes precedence over contacting the License Server.
    lease = loadOfflineLease();
    if (lease != null) {
      return lease;
    }

    log.info("Contacting License Server");

    lease = requestLease();
    if (lease != null && lease.isValid()) {
      log.info("Lease successfully acquired. Lease: {}", lease);
      this.lease = lease;
      return this.lease;
    }

    // On a failed or invalid request this returns whatever lease was already held, possibly null
    // or expired.
    return this.lease;
  }


  /**
   * Loads lease from local storage.
   *
   * @return offline lease, or <code>null</code> if no valid one is stored
   */
  public synchronized Lease loadOfflineLease() {

    Lease tmpLease = Lease.loadOffline();
    if (tmpLease == null) {
      log.trace("No offline lease found from local storage");
    }
    else {
      if (tmpLease.isValid()) {
        log.infoEcho("Found offline lease from local storage.. executing JRebel with offline licensing.");
        log.info("Lease : {}", tmpLease);
        lease = tmpLease;
        return lease;
      }
      else {
        removeOfflineSeatQuietly();
      }
    }

    return null;
  }

  /**
   * Creates a new session against the activation server.
   *
   * @throws ActivationException
   * @throws LicenseServerException
   */
  public Activation.ActivationResult newSession() throws LicenseServerException, ActivationException {
    // The new client's session is opened before the swap, so a throwing newSession leaves the old
    // client and lease untouched.
    LeaseClient newClient = new LeaseClient(proxyProvider, ClientConfig.getInstance());
    Activation.ActivationResult ret = newClient.newSession();
    setClient(newClient);
    // Dropping the lease makes the next ensureLease go through fetchLease with the new client.
    lease = null;
    return ret;
  }

  /**
   * Returns the current session against the activation server.
   *
   * @throws ActivationException
   * @throws LicenseServerException
   */
  public Activation.ActivationResult currentSession() throws LicenseServerException, ActivationException {
    return client.currentSession();
  }

  /**
   * Acquires a lease.
   *
   * @return a lease, or the current one on failure
   * @throws ActivationException
   */
  private synchronized Lease requestLease() throws ActivationException {
    if (isClientUnavailable()) {
      // Code 6 is the shared "no client configured" failure, also used by goOffline,
      // deactivateOfflineSeat and getSeatCount.
      throw new ActivationException(6, null);
    }
    try {
      Lease newLease = obtainLease();
      return newLease;
    }
    catch (LicenseServerException e) {
      log.warn("Failed to acquire License Server lease! {}", e.getMessage());
      // Server errors are not rethrown. The caller gets the current lease, which may be null or
      // expired.
      return lease;
    }
  }

  /**
   * @return <code>true</code> if current lease is not null, and the acquired flag indicates it has been successfully
   *         obtained from the server
   */
  private boolean hasValidLease() {
    // With no configured client this reports true, not false.
    if (isClientUnavailable()) {
      return true;
    }
    if (lease == null) {
      return false;
    }
    if (acquired != null) {
      return acquired.booleanValue();
    }
    return false;
  }


  /**
   * @return A new lease
   * @throws LicenseServerException
   * @throws ActivationException
   */
  private Lease obtainLease() throws LicenseServerException, ActivationException {
    // Reset first so that, if acquireLease throws, acquired stays null and hasValidLease reports
    // false.
    this.acquired = null;
    Lease newLease = client.acquireLease(-1);
    this.acquired = true;
    // The lease is persisted only after the server granted it. A fresh online lease is written to
    // the same storage that fetchLease checks first.
    OfflineLeaseStorage.store(newLease.getStorageData());
    return newLease;
  }

  /**
   * @return <code>true</code>, if client has not been initialized
   */
  private boolean isClientUnavailable() {
    // Read the volatile field once, so a concurrent setClient cannot swap the client between the
    // null check and getServerAddress.
    LeaseClient client = this.client;
    if (client == null || client.getServerAddress() == null) {
      return true;
    }
    return false;
  }

  /**
   * Ensures a valid lease is present.
   *
   * @return a valid lease (not null, will not expire)
   * @throws ActivationException if operation fails
   * @throws LicenseServerException
   */
  public synchronized Lease ensureLease() throws LicenseServerException, ActivationException {
    // ourLease is non-null only when the lease was fetched during this call.
    Lease ourLease = null;
    if (lease == null) {
      ourLease = fetchLease();
      lease = ourLease;
    }

    Lease oldLease = lease;
    if (lease != null && lease.isConfirmed() && lease.isValid()) {
      return lease;
    }

    // A lease fetched just now is accepted even if not yet confirmed. Only older unconfirmed
    // leases go on to the update below.
    if (ourLease != null && ourLease.isValid()) {
      return lease;
    }

    log.info("Trying to update lease with the License Server.");

    // In the worst case this makes one update and two acquire attempts, with about 8 seconds of
    // sleeps between them.
    long start = System.currentTimeMillis();

    // first, try just renewing the lease
    if (lease != null) {
      try {
        // Validity is rechecked afterwards, so an update that fails or leaves the lease expired
        // falls through to acquiring a new one.
        client.updateLease(lease);
      }
      catch (LicenseServerException ex) {
        log.info("Lease update failed for '{}', {}", lease, ex.getMessage());
        // wait a few seconds before retrying
        ThreadSleeper.sleep(TimeUnit.SECONDS.toMillis(3));
      }
    }

    // if that fails, try acquiring a brand new lease
    if (lease == null || !lease.isValid()) {
      log.info("Lease update failed (lease = '{}'). Trying to recover by requesting a new lease ..", lease);
      try {
        lease = obtainLease();
      }
      catch (LicenseServerException ex) {
        log.info("First lease create failed: {}", ex.getMessage());
        // wait a few seconds before retrying
        ThreadSleeper.sleep(TimeUnit.SECONDS.toMillis(5));
      }
    }

    // if that fails, try acquiring a new lease one more time
    if (lease == null || !lease.isValid()) {
      try {
        lease = obtainLease();
      }
      catch (LicenseServerException ex) {
        log.warn("Lease update FAILED! License Server licensing will now expire!");
        // The IDE is notified only if a lease existed on entry, so a first-time acquisition
        // failure raises no notification.
        if (oldLease != null) {
          notifyLeaseUnavailable();
        }
        // The lease field keeps whatever value the failed attempts left, possibly null or expired.
        throw ex;
      }
    }

    log.info("Lease updated in {}ms (lease = {}).", System.currentTimeMillis() - start, lease);
    return lease;
  }

  /**
   * Used to submit RebelLabs statistics to the server. If lease has not been confirmed in this session, a
   * synchronous submission is attempted.
   *
   * @param ev event
   */
  private void submitStatistics(RedeployStatisticsEvent ev) {
    if (isClientUnavailable()) {
      return;
    }

    boolean sync;
    synchronized (this) {
      // Read under the lock so the null check and isConfirmed see the same lease instance.
      sync = lease != null && !lease.isConfirmed();
    }

    // An unconfirmed lease triggers the synchronous submission (flag false). A failure on that
    // path is not logged.
    if (sync) {
      log.trace("Class reloaded. Submitting statistics to server ..");
      if (client.submitStatistics(ev, false)) {
        log.info("Class reload statistics submitted to License Server.");
        return;
      }
    }
    else {
      if (client.submitStatistics(ev, true)) {
        log.info("Class reload statistics submitted to License Server.");
        return;
      }
      log.info("Class reloaded. Submitting statistics to LS failed, but that's okay.");
    }
  }

  /**
   * Deploys an end-user offline lease to local storage
   *
   * @param workingTime working time of the offline lease
   * @throws ActivationException
   */
  public void goOffline(int workingTime) throws ActivationException {
    log.info("going offline ..");

    if (isClientUnavailable()) {
      throw new ActivationException(6, null);
    }

    try {
      // workingTime sets the offline lease's working time. Online leases use -1.
      Lease offlineLease = client.acquireLease(workingTime);
      offlineLease.saveOffline();
      // Clearing the in-memory lease makes the next fetchLease pick up the saved offline lease.
      this.lease = null;
      log.infoEcho("Successfully acquired an offline token. Valid until {}", offlineLease.getValidUntil());
    }
    catch (LicenseServerException e) {
      log.warnEcho("Unable to acquire the offline token! {}", e.getMessage());
      // Code 5 reports an offline token acquisition failure and carries the server message.
      throw new ActivationException(5, e, e.getMessage());
    }
  }

  /**
   * Deactivates local offline seat (if one exists)
   *
   * @throws ActivationException
   */
  public void deactivateOfflineSeat() throws ActivationException {
    if (isClientUnavailable()) {
      throw new ActivationException(6, null);
    }

    Lease offlineLease = OfflineLeaseStorage.load();
    if (offlineLease == null) {
      log.infoEcho("No offline token exists.. nothing to be done!");
      return;
    }

    try {
      log.info("Deleting lease on server-side ..");
      if (client.deleteLease(offlineLease)) {
        clearOfflineLease();
        log.infoEcho("Offline seat successfully deactivated.");
      } else {
        log.info("Deleting lease on server side failed! Seat on the server will remain occupied!");
        log.info("  -- BTW, this operation is not supported for License Server versions earlier than 2.0.4!");
        throw new ActivationException(20, null);
      }
    }
    catch (Exception e) {
      log.errorEcho("Following error occured when removing offline token: {}", e.getMessage());
      throw new ActivationException(20, e);
    }
  }

  /**
   * @return <code>true</code> if offline token exists
   */
  public static boolean hasOfflineToken() {
    Lease offlineLease = OfflineLeaseStorage.load();
    return offlineLease != null;
  }

  /**
   * delete expired offline seat
   */
  public void deleteExpiredOfflineSeat() {
    Lease offlineLease = OfflineLeaseStorage.load();
    // A missing or still valid offline lease leaves storage untouched.
    if (offlineLease == null || offlineLease.isValid()) {
      return;
    }
    clearOfflineLease();
    log.infoEcho("Local expired offline seat deleted.");
  }

  /**
   * Deletes offline seat from local storage if one exists (without actually deactivating on the server)
   */
  private void removeOfflineSeatQuietly() {
    // Errors are swallowed because this runs inside loadOfflineLease, which must return normally.
    try {
      clearOfflineLease();
      log.infoEcho("Local offline seat deleted. Warning: seat was NOT freed up on the server!");
    }
    catch (Exception e) {
      log.errorEcho("Following error occured when removing offline token: " + e.getMessage());
    }
  }

  /**
   * clear the offline lease reference and the locally stored data
   */
  private void clearOfflineLease() {
    OfflineLeaseStorage.clear();
    // This also drops an in-memory online lease, not only an offline one.
    lease = null;
  }

  @Override
  public final String toString() {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE).
        append("lease", lease).
        toString();
  }

  /**
   * If lease is null or expired, we're still trying to recover the situation by acquiring a lease in sync mode.
   *
   * @return <code>true</code> if current lease is valid
   */
  private synchronized boolean hasValidLeaseOrRecover() {
    // Exceptions from requestLease, including code 6, are swallowed. The result depends only on
    // the lease field afterwards.
    if (lease == null || !lease.isValid()) {
      log.warn("No valid LS lease! Attempting to recover by acquiring lease synchronously!");
      try {
        requestLease();
      }
      catch (Exception ex) {
        log.warn("Lease create failed: {}", ex.getMessage());
      }
    }
    if (lease != null && lease.isValid()) {
      return true;
    }
    return false;
  }

  /**
   * @return current instance
   */
  public synchronized static LeaseManager getInstance() {
    // Lazy creation is guarded by the class lock, so the constructor runs at most once.
    if (instance == null) {
      instance = new LeaseManager();
    }
    return instance;
  }


  //
  // Notification helpers
  //

  private static void notifyLeaseUnavailable() {
    log.info("Sending IDE notification for 'notifyLSLeaseUpdateFailed'.");
    IDENotificationsFactory.getInstance().notify(
        "License Server licensing has become unavailable!",
        "Failed to update the seat with License Server.",
        IDENotificationLevel.WARN,
        IDENotificationType.LICENSE_SERVER);
  }

  /**
   * Returns the count of the licenses on the activation server.
   *
   * @return curent count of the licenses on the activation server
   * @throws ActivationException
   */
  public int getSeatCount() throws ActivationException {
    if (isClientUnavailable()) {
      throw new ActivationException(6, null);
    }
    return client.getSeatCount();
  }

  // RedeployStatisticsListener
  @Override
  public void onRedeployStatisticsEvent(RedeployStatisticsEvent ev) {
    log.debug("LeaseManager.onRedeployStatisticsEvent");
    if (isClientUnavailable()) {
      return;
    }

    boolean sync;
    synchronized (this) {
      sync = lease != null && !lease.isConfirmed();
    }

    if (sync) {
      log.trace("Class reloaded. Submitting statistics to server ..");
      if (client.submitStatistics(ev, false)) {
        log.info("Class reload statistics submitted to License Server.");
        return;
      }
    }
    else {
      if (client.submitStatistics(ev, true)) {
        log.info("Class reload statistics submitted to License Server.");
        return;
      }
      log.info("Class reloaded. Submitting statistics to LS failed, but that's okay.");
    }
  }

  public void setServerAddress(String string) {
    client.setServerAddress(string);
  }

  public void activateClient() {
    if (isClientUnavailable()) {
      throw new IllegalStateException("LS client not configured");
    }
    client.activate();
  }

  public void setProxyProvider(ProxyProvider proxyProvider) {
    // The lease is kept across the client replacement.
    this.proxyProvider = proxyProvider;
    setClient(new LeaseClient(proxyProvider, ClientConfig.getInstance()));
  }

  /**
   * Replaces the client, closing the previous one.
   */
  private void setClient(LeaseClient client) {
    // The old client is closed before the swap, so callers still holding the previous reference
    // may be using a closed client.
    if (this.client != null) {
      this.client.close();
    }
    this.client = client;
  }
}
