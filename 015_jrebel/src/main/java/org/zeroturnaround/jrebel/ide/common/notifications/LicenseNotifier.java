/*
 * Turns license status changes, seat reservation results and activation completions into HTML
 * notifications for the user. init registers one shared instance atomically, hooks it into the
 * three listener sources, and replays the last known license status. Notices about an invalid
 * license recur and are tied to a condition object, which is switched off when a newer notice
 * replaces it. One-time notices skip that condition. Every send goes through schedule, which holds
 * back the latest builder while notifications are suspended and releases it on resume. dispose
 * clears the shared instance and the suspend state.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicenseServerSeatReserver;
import org.zeroturnaround.jrebel.client.licensing.LicensingGetter;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LicenseChangeTracker;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class LicenseNotifier implements Watcher.Listener, LicenseServerSeatReserver.InitialSeatReservationListener, JRebelLicensing.ActivationFinishedListener {

	/**
	 * The first instance passed to init wins the compareAndSet. Any later instances are ignored
	 * and never registered.
	 */
	private static final AtomicReference<LicenseNotifier> instance = new AtomicReference<LicenseNotifier>();

	/**
	 * This holds the last status seen by licenseStatusChanged, including loading ones, and serves
	 * as the baseline LicenseChangeTracker compares against when activation finishes.
	 */
	private LicensingStatus previousLicenseStatus;
	private final LicensingGetter licensingGetter;
	
	/**
	 * This is the condition of the current recurring invalid-license notice.
	 * dismissPreviousNotification replaces it each time.
	 */
	private InvalidLicenseNotificationCondition invalidLicenseNotificationCondition;
	
	private static final JRebelClientAdapter log = JRebelClientAdapter.getInstance();
	private final IDEContextType iDEContextType;
	private final UserNotifications userNotifications;
  
	/**
	 * These two statics are shared by all instances. While the flag is set, only the most recently
	 * scheduled builder is kept.
	 */
	private static volatile boolean shouldSuspendNewNotifications = false;
	private static Notification.Builder suspendedNotificationBuilder;
  
	protected LicenseNotifier(IDEContextType iDEContextType, LicensingGetter licensingGetter, UserNotifications userNotifications) {
		this.licensingGetter = licensingGetter;
		this.iDEContextType = iDEContextType;
		this.userNotifications = userNotifications;
	}
  
	public static void init(IDEContextType iDEContextType, LicensingGetter licensingGetter) {
		init(iDEContextType, licensingGetter, UserNotifications.getInstance());
	}
  
	public static void init(@NotNull LicenseNotifier licenseNotifierInstance) {
      // This check is a fast path. If two callers both get past it, compareAndSet still lets only
      // one of them register.
      if (instance.get() != null) return;
      if (instance.compareAndSet(null, licenseNotifierInstance)) {
    	  LicenseServerSeatReserver.addInitialSeatReservationListener(licenseNotifierInstance);
    	  Watcher.init(licenseNotifierInstance.licensingGetter);
    	  Watcher.listenForLicenseChange(licenseNotifierInstance);
          // Replaying the last known status means a notifier registered after a status already
          // arrived still shows the matching notice.
          LicensingStatus lastKnown = Watcher.getLastLicensingStatus();
          if (lastKnown != null) licenseNotifierInstance.licenseStatusChanged(lastKnown);
          JRebelLicensing.addActivationFinishedListener(licenseNotifierInstance);
      }
    }

	protected static void init(IDEContextType iDEContextType, LicensingGetter licensingGetter, UserNotifications userNotifications) {
		init(new LicenseNotifier(iDEContextType, licensingGetter, userNotifications));
    }
  
	/**
	 * This hook always allows the missing-license notice here. An override can suppress that
	 * notice.
	 */
	public boolean doSendNotificationForMissingLicense(LicensingStatus licensingStatus) {
		return true;
	}
	
	@Override
	public void licenseStatusChanged(LicensingStatus status) {
		log.trace("LicenseNotifier.licenseStatusChanged");
		log.trace("preferred license: " + JRebelConfiguration.getDefault().preferredLicense().getValue());
		LicenseUtils.traceLog(status);
		// The status is stored before the loading check, so a loading status also becomes the
		// baseline for onActivationFinished.
		previousLicenseStatus = status;
     
		// The branches are tested in order and only the first match sends anything. For example,
		// an expired trial is reported as a trial even if it also has an activation status.
		if (status.isLoading()) {
			log.trace("Ignoring status change");
			return;
		} 
		else if (LicenseUtils.isExpiredTrial(status)) {
			scheduleInvalidLicenseNotification(Level.WARNING, "JRebel Trial has ended", "Oh man, your redeploys have returned. <br> <a href=\"" + WebLink.getJrebelExtendTrialLink(status) + "\">" + "Contact us" + "</a> or <a href=\"" + "openLicenseActivationEnterLicense" + "\">" + "enter a license." + "</a>");
		} 
		else if (LicenseUtils.isExpiredNonTrial(status)) {
			scheduleInvalidLicenseNotification(Level.WARNING, "JRebel license has expired", "<a href=\"http://vendor.example/software/jrebel/buy/\">Renew</a> or <a href=\"" + "openLicenseActivationEnterLicense" + "\">enter license.</a>");
		}
		else if (status.hasActivationStatus()) {
			ActivationStatus as = status.getActivationStatus();
			String message = as.getMessage();
			if (as.isTimeout()) message += " <br><a href=\"" + "openLicenseActivationEnterLicense" + "\">" + "Open activation dialog." + "</a>";
			
			// The level is INFO unless activation timed out or the confirmation email failed, and
			// those cases get ERROR. A timeout also gets an activation-dialog link appended to the
			// message.
			scheduleInvalidLicenseNotification((!as.isTimeout() && !as.isConfirmationEmailFailed()) ? Level.INFO : Level.ERROR, "JRebel", message);
		}
		else if (LicenseUtils.isLicenseServerConnectionFailure(status)) {
			// This is a one-time notice, so it leaves the current recurring notice's condition
			// untouched.
			createSingleNotification(Level.ERROR, "Can't connect to JRebel License Server",
				"Tip: You can <a href=\"" + WebLink.getOfflineLicenseServerLink(iDEContextType) + "\">acquire an offline license.</a>"
			);
		}
		else if (showErrorToUser(status)) {
			createSingleNotification(Level.ERROR, "JRebel License Server license failure", status.error);
		}
		else if (LicenseUtils.isMissing(status) && doSendNotificationForMissingLicense(status)) {
			String message;
			if (IDEContextType.ECLIPSE.equals(iDEContextType)) {
		        message = "<a href=\"http://vendor.example/software/jrebel/quickstart/eclipse/#!/jrebel-demo-video\">Watch a JRebel video</a> or <a href=\"" + "openLicenseActivation" + "\">Activate your Trial.</a>";
		    } 
		    else {
		    	message = "<a href=\"" + "openLicenseActivation" + "\">Activate your JRebel Trial.</a>";
		    }
		    scheduleInvalidLicenseNotification(Level.INFO, "Get started with JRebel", message);
		}
		
	}

	@Override
	public void onActivationFinished(LicensingStatus licensingStatus) {
		// A null baseline is only logged, and the tracker still runs with it.
		if (previousLicenseStatus == null)
			log.info("Activation finished before previous state has been determined");
    
		LicenseChangeTracker licenseTracker = new LicenseChangeTracker(previousLicenseStatus);  
		licenseTracker.compareToInitialLicenseStatus(licensingStatus);
		
		// In the standalone context the tracker still compares statuses, but no notification is
		// sent.
		if (IDEContextType.STANDALONE.equals(iDEContextType)) {
			return;
		}

		// For these three IDEs, any valid status gets the startup-settings message, so the tracker
		// checks below are reached only in other contexts or when the status is invalid.
		if ((IDEContextType.NETBEANS.equals(iDEContextType) || IDEContextType.IDEA.equals(iDEContextType) || IDEContextType.ECLIPSE.equals(iDEContextType)) && licensingStatus.isValid()) {
			getInstance().scheduleSuccessfulActivationNotification("Next: Verify your <a href=\"#options\">JRebel startup settings.</a>");
			
		} 
		else if (licenseTracker.isTrialActivated() || licenseTracker.isLicenseActivatedForFirstTime()) {
			getInstance().scheduleSuccessfulActivationNotification("Next: <a href=\"" + WebLink.getWhatNextLink(iDEContextType) + "\">Run application server with JRebel agent.</a>");
			
		} else if (licenseTracker.isLicenseRenewed()) {
			getInstance().scheduleSuccessfulActivationNotification("Thanks for being our customer. You rock!");
		}
	}


	private void scheduleSuccessfulActivationNotification(String message) {		
		createSingleNotification(Level.INFO, "JRebel activated", message);
	}

	
	private boolean showErrorToUser(LicensingStatus status) {
		Integer preferredLicense = (Integer) JRebelConfiguration.getDefault().preferredLicense().getValue();
		// The error is shown only when the status has an error and the preferred license value
		// equals 1. A null preference counts as false.
		boolean isLSLicense = preferredLicense != null && preferredLicense.equals(1);
		return status.hasError() && isLSLicense;
	}

	@Override
    public void onInitialSeatReservationFinished(boolean seatWasAcquired, boolean noMoreSeats) {
    	// This fires only when no seat was acquired and none are left. The current recurring
    	// notice is switched off first so it stops repeating alongside this error.
    	if (!seatWasAcquired && noMoreSeats) {
    		dismissPreviousNotification();
    		
    		createSingleNotification(Level.ERROR, "JRebel", "No seats available.<br>Contact your License Server administrator.");
    	}
    }
  
	/*
	 * Temporarily holds back new notifications; only the latest one is kept
	 * and it is sent when notifications are resumed.
	 */
    public static void suspendNewNotifications() {
    	log.info("suspendNewNotifications");
    	shouldSuspendNewNotifications = true;
    }
    
    /**
     * Under the class lock, this takes the held builder and clears the flag together, so one
     * resume sends at most one held notice.
     */
    private static synchronized Notification.Builder stopAndPopSuspendedNotification() {
    	Notification.Builder suspendedBuilder = suspendedNotificationBuilder;
    	suspendedNotificationBuilder = null;
    	shouldSuspendNewNotifications = false;
    	return suspendedBuilder;
    }
    
    public static void resumeNewNotifications() {
    	log.info("resumeNewNotifications");
    	Notification.Builder suspendedBuilder = stopAndPopSuspendedNotification();
    	// The builder is sent after the lock is released.
    	if (suspendedBuilder != null) suspendedBuilder.send();
	}
    
    /**
     * This inner class reads the outer instance's licensing. A notice stays valid only while it
     * has not been superseded and the license is still invalid.
     */
    private class InvalidLicenseNotificationCondition implements UserNotificationCondition {
		private static final long serialVersionUID = 3803160389862771513L;
		
		volatile boolean keepNotification = true;

		@Override
		public boolean isNotificationValid(UserNotifications source, Notification notification) {
			return keepNotification && !licensing().getLicensingStatus().isValid();
		}
	}
    
    
    
    /**
     * The first call only creates a condition. Each later call marks the old condition as not
     * kept, so its notice becomes invalid, and installs a fresh one for the new notice.
     */
    private void dismissPreviousNotification() {
		if (invalidLicenseNotificationCondition == null) {
			invalidLicenseNotificationCondition = new InvalidLicenseNotificationCondition();
		}
		else {
			InvalidLicenseNotificationCondition nextCondition = new InvalidLicenseNotificationCondition();
			invalidLicenseNotificationCondition.keepNotification = false;
			invalidLicenseNotificationCondition = nextCondition;
		}
    }
    
    private synchronized void scheduleInvalidLicenseNotification(Level level, String title, String message) {
    	log.trace("scheduleInvalidLicenseNotification: " + title + " | " + message);
		dismissPreviousNotification();

		// This is a recurring notice with a delay of 3 hours (10,800,000 ms), shown for 13 minutes
		// (780,000 ms), with fade-off starting at 3 minutes (180,000 ms).
		Notification.Builder notificationBuilder = userNotifications
			.startNotification(Repeat.RECURRING, Area.LICENSING, level)
			.setMessage(new HtmlMessageProducer(title, message))
			.immediate()
			.setDelayBeforeShow(TimeAmount.hours(3).toMilliseconds())
			.setTimeToShowInMilliseconds(TimeAmount.minutes(13).toMilliseconds())
			.setTimeToStartFadeoff(TimeAmount.minutes(3).toMilliseconds())
			.setCondition(invalidLicenseNotificationCondition);
		
		schedule(notificationBuilder);
	}
    
    private synchronized void createSingleNotification(Level level, String title, String message) {
    	log.trace("createSingleNotification: " + title + " | " + message);

    	Notification.Builder notificationBuilder = userNotifications
    			.startNotification(Repeat.ONCE, Area.LICENSING, level)
    			.setMessage(new HtmlMessageProducer(title, message))
    			.immediate();
    	
    	schedule(notificationBuilder);
	}
    
    private synchronized void schedule(Notification.Builder notificationBuilder) {
    	log.trace("schedule notificationBuilder. shouldSuspendNewNotifications=" + shouldSuspendNewNotifications);
    	// While suspended, this overwrites any builder already held, so earlier held notices are
    	// dropped without being sent.
    	if (shouldSuspendNewNotifications) {
    		suspendedNotificationBuilder = notificationBuilder;
    	}
    	else {
    		notificationBuilder.send();
    	}
    }

	private JRebelLicensing licensing() {
		return licensingGetter.getLicensing2();
	}
	
	protected static LicenseNotifier getInstance() {
		return instance.get();
	}

	public synchronized static void dispose() {
		// This unregisters the activation listener and clears the singleton so a later init can
		// register a new instance. It also drops any held notice and ends suspension.
		JRebelLicensing.removeActivationFinishedListener(instance.get());
		instance.getAndSet(null);
		suspendedNotificationBuilder = null;
		shouldSuspendNewNotifications = false;
	}

	
}
