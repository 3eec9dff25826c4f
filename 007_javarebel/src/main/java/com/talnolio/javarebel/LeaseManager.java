/*
 * Process-wide singleton that holds the current license server client and lease, and drives
 * activation, renewal, offline tokens and statistics upload. Client changes made by activate,
 * migrateLease, currentClient and shutdown go through switchClient. switchClient closes the old
 * client, cancels the upload task and queues a feature load on the single scheduler thread.
 * recordClientFeatures then stores the features per URL and may start the 15-minute bulk upload
 * once a valid lease exists. Leases returned by activate, goOffline and renewal pass through
 * migrateLease, which can move to a client for the ZTLM URL. A proxy change drops the client, so
 * currentClient builds a new one from the configured URL on next use.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringStyle;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.standard.HttpProxyHolder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

import com.talnolio.javarebel.conf.LicensingConfiguration;
import com.talnolio.javarebel.conf.LicensingConstants;

public final class LeaseManager implements StatisticsCollector.RedeployStatisticsListener {

    static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

    /**
     * Created lazily by getInstance and cleared by shutdown, so the next getInstance builds a
     * fresh manager.
     */
    private static LeaseManager instance;

    // current http client
    private final AtomicReference<LicenseServerClient> client = new AtomicReference<LicenseServerClient>(null);

    // feature sets for all seen client urls
    final Map<String, Set<String>> clientFeatures = new ConcurrentHashMap<String, Set<String>>();

    // current bulk statistics upload task
    private final AtomicReference<ScheduledFuture<?>> refreshFuture = new AtomicReference<ScheduledFuture<?>>(null);

    // current lease data
    private volatile Lease lease;

    /**
     * Only drops the client reference; the next currentClient call builds a replacement that picks
     * up the new proxy from HttpProxyHolder.
     */
    private final HttpProxyHolder.ProxyChangeListener proxyListener = new HttpProxyHolder.ProxyChangeListener() {
        @Override
        public void call(ProxyProvider proxyProvider) {
            client.set(null);
        }
    };

    private static ThreadFactory createThreadFactory() {
        return new SchedulerThreadFactory();
    }

    /**
     * One thread runs both the feature-load tasks and the repeating bulk-statistics task, so these
     * never run at the same time.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(createThreadFactory());

    /**
     * Private so instances come only from getInstance; each instance registers for redeploy
     * events, initializes the offline store and subscribes to proxy changes once.
     */
    private LeaseManager() {
        // LeaseManager always listens to redeploy events
        StatisticsCollectorFactory.getInstance().addRedeployStatisticsObserver(this);
        logger.debug("LeaseManager added as RedeployStatisticsObserver");

        // initialize the offline mode store
        //
        OfflineLeaseStore.initialize();

        // activate the proxy listener, so the client is recreated on each proxy change
        //
        HttpProxyHolder.getInstance().addListener(proxyListener);
    }

    /**
     * Builds a client for the configured URL and requests a lease before touching any state, so a
     * failed request leaves the previous client and lease in place. Only after success does it
     * switch clients, run the migration check (which may switch again) and try to schedule
     * uploads. Synchronized with refreshLease, goOffline and shutdown so their lease and client
     * swaps do not interleave.
     */
    public synchronized Lease activate() throws LeaseException, Licensing.ActivationException {
        final LicenseServerClient freshClient = createClient(LicensingConfiguration.getLicenseServerUrl());
        final Lease newLease = freshClient.requestLease(-1);

        // at this point, the activation did not fail earlier
        // switch to the new client
        switchClient(freshClient);
        LeaseManager.this.lease = migrateLease(newLease);
        // Features load asynchronously, so this call may find them not loaded yet and skip;
        // recordClientFeatures repeats the attempt once they arrive.
        scheduleStatisticsUpload(currentClient());
        return LeaseManager.this.lease;
    }

    /**
     * Checks whether user has been migrated to ZTLM. If so, switches to a client for the ZTLM url.
     *
     * @return lease to be used after the check
     */
    @Nonnull
    Lease migrateLease(@Nonnull Lease currentLease) {
        if (!currentLease.isMigratedToZtlm()) {
            return currentLease; // nothing to do still old LS
        }

        // currentLease was obtained from the old LS url; a new lease is requested from the ZTLM url
        final LicenseServerClient oldClient = currentClient();
        // Declared outside the try so the catch can close a client that was built.
        LicenseServerClient newClient = null;
        try {
            // Reuses the old client's URL suffix on the ZTLM base URL.
            final String ztlmUrl = LicensingConstants.ZTLM_URL + oldClient.getUrlSuffix();

            newClient = createClient(ztlmUrl);
            // Asks the new server for the same offline-day count as the lease being replaced.
            final Lease newLease =  newClient.requestLease(currentLease.getOfflineDays());
            logger.info("User has been migrated from {} to ZTLM {}", oldClient.getUrl(), ztlmUrl);

            // Migration has been detected so clear the migration error of the old client
            oldClient.setMigrationError(null);
            switchClient(newClient);
            LicensingConfiguration.setLicenseServerUrl(null);


            ClientMigrationHelper.notifyMigrated(ztlmUrl);

            OfflineLeaseStore.reset();

            return newLease;
        }
        catch (Exception e) {
            // Exception class name plus message, e.g. "java.io.IOException timeout", is both
            // logged and stored on the old client.
            String msg = e.getClass().getName() + " " + e.getMessage();
            logger.error("Migration to ZTLM failed {}", msg);
            // record the failure on the old client
            // and keep old lease - perhaps that will work
            oldClient.setMigrationError(msg);

            // newClient stays null when the failure came from building the URL or from
            // createClient, so there is nothing to close then.
            if (newClient != null)
                newClient.close();

            return currentLease;
        }
    }

    /**
     * May create and switch to a new client if none is current.
     */
    public LeaseStatus fetchStatus() throws LeaseException, Licensing.ActivationException {
        return currentClient().getLicenseStatus();
    }

    private boolean isInitialized() {
        return client.get() == null ? true : lease != null;
    }

    /**
     * LeaseRenewer receives the current lease, possibly null, and either returns a non-null lease
     * or throws, in which case this.lease keeps its old value. Each lease it obtains from the
     * server reaches migrateLease through LeaseUpdateAdapter.
     */
    public synchronized Lease refreshLease() throws LeaseException, Licensing.ActivationException {
        final LeaseRenewer renewer = new LeaseRenewer(currentClient(), createLeaseUpdater());
        this.lease = renewer.renewLease(this.lease);
        // Retries upload scheduling; it does nothing while a task is registered or the lease is
        // invalid.
        scheduleStatisticsUpload(currentClient());
        return this.lease;
    }

    private LeaseRenewer.LeaseUpdater createLeaseUpdater() {
        return new LeaseUpdateAdapter(this);
    }

    private void forwardRedeployEvent(StatisticsCollector.RedeployStatisticsEvent event) {
        // Without a client nothing is sent, and no client is created from an event callback.
        if (client.get() == null) {
            return;
        }
        // if bulk-statistics is enabled then they are uploaded by the scheduled task
        if (isBulkStatisticsEnabled()) {
            return;
        }

        // Reached only when the current client's features are not loaded yet or lack
        // bulk-statistics, so each event is sent on its own.
        currentClient().sendRedeployEvent(event);
    }

    /**
     * Requests a lease for the given number of days, runs the migration check and stores the
     * result offline. The in-memory lease is set to null, so the next refreshLease starts from
     * null and LeaseRenewer picks up this stored token.
     */
    public synchronized Lease goOffline(int days) throws Licensing.ActivationException {
        logger.info("going offline ..");
        try {
            final Lease offlineLease = migrateLease(currentClient().requestLease(days));
            offlineLease.storeOffline();
            lease = null;
            logger.infoEcho("Successfully acquired an offline token. Valid until {}", offlineLease.getValidUntil());
            return offlineLease;
        } catch (final LeaseException e) {
            logger.warnEcho("Unable to acquire the offline token! {}", e.getMessage());
            // The LeaseException is wrapped so callers see only ActivationException, with the
            // server's error details kept.
            throw new Licensing.ActivationException(5, e, e.getErrorDetails());
        }
    }

    /**
     * When the server confirms the release, both the stored token and the in-memory lease are
     * cleared; otherwise the local token is kept and an ActivationException is thrown.
     */
    public void releaseOfflineSeat() throws Licensing.ActivationException {
        final Lease offlineLease = OfflineLeaseStore.getOfflineLease();
        if (offlineLease == null) {
            logger.infoEcho("No offline token exists.. nothing to be done!");
            return;
        }

        logger.info("Deleting lease on server-side ..");
        if (currentClient().releaseLease(offlineLease)) {
            clearOfflineLease();
            logger.infoEcho("Offline seat successfully deactivated.");
        } else {
            logger.info("Deleting lease on server side failed! Seat on the server will remain occupied!");
            throw new Licensing.ActivationException(20, null);
        }
    }

    public static boolean hasOfflineLease() {
        return OfflineLeaseStore.getOfflineLease() != null;
    }

    /**
     * Deletes the stored token only when it exists and is no longer valid; a valid or missing
     * token is left alone.
     */
    public void removeExpiredOfflineSeat() {
        final Lease offlineLease = OfflineLeaseStore.getOfflineLease();
        if (offlineLease == null || offlineLease.isValid()) {
            return;
        }
        clearOfflineLease();
        logger.infoEcho("Local expired offline seat deleted.");
    }

    /**
     * Clearing lease too means a later refreshLease starts from null rather than from the removed
     * token.
     */
    private void clearOfflineLease() {
        OfflineLeaseStore.deleteOfflineLease();
        lease = null;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
                .append("lease", this.lease)
                .toString();
    }

    /**
     * Synchronized on the class so concurrent first calls create a single instance.
     */
    public static synchronized LeaseManager getInstance() {
        if (instance == null) {
            instance = new LeaseManager();
        }
        return instance;
    }

    public int getSeatCount() throws Licensing.ActivationException {
        return currentClient().getSeatCount();
    }

    @Override
    public void onRedeployStatisticsEvent(final StatisticsCollector.RedeployStatisticsEvent event) {
        logger.debug("LeaseManager.onRedeployStatisticsEvent: {}", event);
        forwardRedeployEvent(event);
    }

    public void reportClientAction(String action) {
        currentClient().reportClientAction(action);
    }

    public void sendPendingStatistics() {
        currentClient().sendPendingStatistics();
    }

    /**
     * Null arrives here from switchClient(null) in shutdown.
     */
    private void loadClientFeaturesAsync(final LicenseServerClient c) {
        if (c == null) {
            return;
        }
        // The feature request runs on the scheduler thread, so switchClient returns without
        // waiting for it.
        scheduler.execute(new FeatureLoadTask(this, c));
    }

    /**
     * Runs on the scheduler thread. Features are stored under the client's URL, so an entry for an
     * earlier client stays and is reused if that URL is seen again. isBulkStatisticsEnabled checks
     * the current client, which may differ from c if a switch happened meanwhile; its result is
     * saved to the offline store before scheduling is retried.
     */
    void recordClientFeatures(final LicenseServerClient c) {
        final Set<String> features = c.getFeatures();
        clientFeatures.put(c.getUrl(), features);
        logger.info("Loaded client features for url: {} -> {}", c.getUrl(), features);

        OfflineLeaseStore.setBulkStatisticsEnabled(isBulkStatisticsEnabled());
        scheduleStatisticsUpload(c);
    }

    /**
     * Starts at most one registered upload task: it returns when a task is already registered,
     * when the lease is missing or invalid, or when the current client lacks bulk-statistics.
     * Several threads can pass the first check, so each may schedule a task and compareAndSet
     * keeps only the first, cancelling the rest.
     */
    final void scheduleStatisticsUpload(final LicenseServerClient c) {
        // don't bother if this is repeated even if task was not successfully scheduled
        if (refreshFuture.get() != null) {
            return;
        }

        // Reads the volatile field once so the null check and isValid act on the same lease.
        final Lease localLease = this.lease;
        if (localLease != null && localLease.isValid()) {

            // -- bulk statistics check
            // --
            if (!isBulkStatisticsEnabled()) {
                return;
            }

            // Initial delay 0 and delay 15 minutes: the first upload starts at once, and each next
            // one starts 15 minutes after the previous run ends.
            ScheduledFuture<?> ref = scheduler.scheduleWithFixedDelay(new BulkStatisticsTask(c), 0, 15, TimeUnit.MINUTES);

            // only set if no other task was scheduled meanwhile
            if (!refreshFuture.compareAndSet(null, ref)) {
                ref.cancel(true);
            }
        }
    }

    /**
     * True only when a client exists, its URL has loaded features, and they include
     * bulk-statistics; until the feature load finishes the answer is false.
     */
    final boolean isBulkStatisticsEnabled() {
        final LicenseServerClient current = client.get();
        if (current == null) {
            return false;
        }
        final Set<String> features = clientFeatures.get(current.getUrl());
        if (features == null) {
            return false;
        }
        return features.contains("bulk-statistics");
    }

    /**
     * Uses the proxy current at creation time; a later proxy change is handled by the listener
     * dropping the client.
     */
    private static LicenseServerClient createClient(final String url) {
        final ProxyProvider proxy = HttpProxyHolder.getInstance().getProxy();
        final LicenseServerClient client = new LicenseServerClient(url, proxy);

        // must be configured somehow, otherwise there is nothing sane
        // to do
        if (client.getUrl() == null) {
            client.close();
            throw new IllegalStateException("LS client not configured. " + url);
        }

        return client;
    }

    /**
     * Assign new client and shutdown old one. Takes care of turning off
     * possible stuff that depends on client.
     *
     * @param newClient client to use from now on, may be null
     */
    private void switchClient(LicenseServerClient newClient) {
        // The old client is closed and its upload task cancelled before the new client is
        // published, so scheduling for the new client starts afresh; features for it are requested
        // last.
        final LicenseServerClient currentClient = client.get();
        if (currentClient != null) {
            currentClient.close();
        }

        // disable statistics upload, will be created for new client later
        final ScheduledFuture<?> ref = refreshFuture.get();
        if (ref != null) {
            ref.cancel(true);
            // Resetting to null lets scheduleStatisticsUpload register a task for the new client.
            refreshFuture.set(null);
        }

        // assign new client
        client.set(newClient);

        // issue request to get new client features
        loadClientFeaturesAsync(newClient);
    }

    /**
     * Creates a client from the configured URL when none is set, for example after a proxy change.
     */
    private LicenseServerClient currentClient() {
        final LicenseServerClient current = client.get();
        if (current != null) {
            return current;
        }
        final LicenseServerClient newClient = createClient(LicensingConfiguration.getLicenseServerUrl());
        switchClient(newClient);
        return newClient;
    }

    private void scheduleRepeating(Runnable command, int frequency, TimeUnit unit) {
        // The first run comes one period after scheduling, and each later run one period after the
        // previous run ends.
        scheduler.scheduleWithFixedDelay(command, frequency, frequency, unit);
    }

    private synchronized void shutdown() {
        // Switching to null closes the client and cancels the upload task before the scheduler
        // stops; clearing instance lets getInstance build a new manager.
        switchClient(null);
        scheduler.shutdown();
        this.lease = null;
        clientFeatures.clear();
        LeaseManager.instance = null;
    }

}
