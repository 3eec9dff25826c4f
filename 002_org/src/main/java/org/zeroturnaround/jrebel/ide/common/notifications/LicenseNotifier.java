/*
 * Turns licensing status changes and activation results into notifications in the licensing area
 * of UserNotifications. One shared instance is created lazily by getInstance. init registers it
 * with Watcher and JRebelLicensing, and dispose removes its activation listener.
 * licenseStatusChanged picks one message per settled status and keeps that status in
 * previousLicenseStatus, where the next call and onActivationFinished compare against it. Every
 * notification goes through schedule, which holds back the newest builder while a suspend count is
 * positive; resumeNewNotifications sends it once the count returns to zero.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.startup.StartupScenarioPreferences;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LicenseChangeTracker;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * Shows user notifications about licensing status changes and license activation.
 */
public class LicenseNotifier implements Watcher.Listener, JRebelLicensing.ActivationFinishedListener {

	private static final ConsoleLog     consoleLog = ConsoleLog.getInstance(LicenseNotifier.class);
  private static final Log            log = JRebelClientAdapter.getInstance().getLogger(LicenseNotifier.class);
  /**
   * Holds the single instance; getInstance fills it and disposeInstance empties it.
   */
  private static final AtomicReference<LicenseNotifier> instance = new AtomicReference<LicenseNotifier>();

  /**
   * Last non-loading status seen by licenseStatusChanged, or null before the first one;
   * onActivationFinished reads it but never writes it.
   */
  private LicensingStatus previousLicenseStatus;
  /**
   * Condition of the latest recurring invalid-license notification; dismissPreviousNotification
   * turns off its keepNotification flag before a new one takes its place, so only the newest stays
   * valid.
   */
  private InvalidLicenseNotificationCondition invalidLicenseNotificationCondition = new InvalidLicenseNotificationCondition();
  /**
   * Nesting counter: suspendNewNotifications adds one and resumeNewNotifications takes one away;
   * while it is positive, schedule stores builders instead of sending them.
   */
  private final AtomicInteger shouldSuspendNewNotifications = new AtomicInteger();
  /**
   * Only one held builder is kept, so a later scheduled notification replaces an earlier held one.
   */
  private final AtomicReference<Notification.Builder> suspendedMessage = new AtomicReference<Notification.Builder>();
  /**
   * Set by the listener from createLsNotificationListener once an "update seat" failure has been
   * shown; nothing in this class resets it.
   */
  private volatile boolean hasShownLeaseUpdateFailure = false;

  private LicenseNotifier() {
  }

  /**
   * initialize the listeners
   */
  public static void init() {
    // Creates the instance on first use, then registers it for real license status changes and
    // activation results.
    getInstance().initListeners();
  }

  private void initListeners() {
	Watcher.getInstance().listenForRealLicenseStatus(this);
	JRebelLicensing.addActivationFinishedListener(this);
  }

  @Override
  public void licenseStatusChanged(LicensingStatus newStatus) {

	log.debug("LicenseNotifier.licenseStatusChanged, preferred license: {}",JRebelConfiguration.getDefault().preferredLicense().getValue());
	LicenseUtils.traceLog(newStatus);

	// Loading states are skipped before previousLicenseStatus is updated, so the stored status is
	// always a settled one.
	if (newStatus.isLoading()) {
	  log.trace("Ignoring loading status change");
	  return;
	}

	Product product =  getProduct();  
		
	// For non-standalone products, a trial or first-time activation seen here schedules a
	// ready-to-use notification, and the branch chain below may also schedule one.
	if(!Product.STANDALONE.equals(product)) {
	  LicenseChangeTracker licenseTracker = new LicenseChangeTracker(previousLicenseStatus);
	  licenseTracker.compareToInitialLicenseStatus(newStatus);

	  if (licenseTracker.isTrialActivated() || licenseTracker.isLicenseActivatedForFirstTime()) {
		scheduleSuccessfulActivationNotification("Next: <a href=\"" + WebLink.getWhatNextLink(product) + "\">Run application server with JRebel agent.</a>");
	  }
	}
	
	// Only the first matching branch runs: expired trial, expired paid license, activation status
	// message, license-server error, then invalid with no trial footprint.
	if (newStatus.isEvaluation() && newStatus.isExpired()) {
	  StringBuilder sb = new StringBuilder();
	  sb.append(HtmlUtils.link("openLicenseActivationEnterLicense", "Enter a license")).append(" or ")
	  	.append(HtmlUtils.link(WebLink.getViewPurchaseOptionsLink(getProduct()), "view purchase options"))
	  	.append(" to continue using JRebel.");
	  scheduleInvalidLicenseNotification(Level.WARNING, "Your JRebel trial has ended", sb.toString(), new InvalidLicenseNotificationCondition());
	} else if (newStatus.isExpired() && !newStatus.isEvaluation()) {
	  scheduleLicenseExpiredNotification();
	} else if (newStatus.hasActivationStatus()) {
	  ActivationStatus as = newStatus.getActivationStatus();
	  String message = as.getMessage();
	  if (as.isTimeout()) {
		message += " <br><a href=\"openLicenseActivationEnterLicense\">Open activation dialog.</a>";
	  }
	  if (as.isPending()) {
		message = message.replaceAll("\\S+@\\S+[a-zA-Z]", "<a href=\"#\">$0</a>");
		message += "<br><br>" + HtmlUtils.link("openSupportDialog", "Contact Support");
	  }
	  // Timeouts and failed confirmation emails are shown as errors, and other activation messages
	  // as info.
	  scheduleInvalidLicenseNotification(as.isTimeout() || as.isConfirmationEmailFailed() ? Level.ERROR : Level.INFO, "JRebel", message, new InvalidLicenseNotificationCondition());
	} else if (newStatus.hasError() && LicenseUtils.isSourceLicenseServer(newStatus)) {
	  // True only when the previous status was a valid license-server status, meaning an existing
	  // seat was lost; the prefix then reads "Failed to update seat." instead of "Failed to obtain
	  // seat."
	  boolean updateFailure = previousLicenseStatus != null && LicenseUtils.isSourceLicenseServer(previousLicenseStatus) && previousLicenseStatus.isValid();
	  LicensingMessage message = newStatus.errorMessage;
	  String prefix = String.format("Failed to %s seat.", updateFailure ? "update" : "obtain");
	  UserNotificationEventListener listener = createLsNotificationListener(updateFailure);
	  // One-shot error with no condition; the console gets the plain-text form of the same
	  // message.
	  createSingleNotification(Level.ERROR, "JRebel license server failure", prefix + " " + message.getNotificationtHtml(), null, listener);
	  consoleLog.error(prefix + " " + message.getText());
	} else if (!newStatus.isValid() && noPreviousTrial() ) {
      String message = "<a href=\"openLicenseActivation\">Activate your JRebel trial.</a>";
      Product product1 = JRebelClientAdapter.getInstance().getClientSettings().getProduct();
      if (product1 == Product.ECLIPSE || product1 == Product.INTELLIJ) {
		  message += HtmlUtils.whiteSpace(4) + "<a href=\"" + "openSetupGuide" + "\">Open Setup Guide</a>";
      } else if (product1 == Product.VSCODE) {
		  message = "<br>" + "<a href=\"openLicenseActivation\">Activate your JRebel trial</a> " +
		   			"<a href=\"openSetupGuide\">Open JRebel Tour</a>";
	  }
	  // Besides the usual invalid-license check, this prompt also stops once the setup guide has
	  // been opened.
	  scheduleInvalidLicenseNotification(Level.INFO, "Get started with JRebel", message, new InvalidLicenseNotificationCondition() {
		@Override
		public boolean isNotificationValid(UserNotifications source, Notification notification) {
		  return !JRebelClientAdapter.getInstance().isSetupGuideOpened() && super.isNotificationValid(source, notification);
		}
	  });

	}
	// Stored after every settled status, including ones that matched no branch above.
	previousLicenseStatus = newStatus;
  }

  private Product getProduct() {
	return JRebelClientAdapter.getInstance().getClientSettings().getProduct();
  }

  private boolean noPreviousTrial() {
	return !Watcher.getInstance().getLicensing().isTrialFootprintDetected(false);
  }

  public boolean isHasShownLeaseUpdateFailure() {
	return hasShownLeaseUpdateFailure;
  }

  public void setHasShownLeaseUpdateFailure() {
	this.hasShownLeaseUpdateFailure = true;
  }

  @Nullable
  private UserNotificationEventListener createLsNotificationListener(boolean isUpdate) {
	if(isUpdate){
      return (event, source, notification) -> {
          if (event == NotificationEvent.SHOWN) {
            setHasShownLeaseUpdateFailure();
          }
      };
	}
    return null;
  }

  @Override
  public void onActivationFinished(LicensingStatus licensingStatus) {
	if (previousLicenseStatus == null) {
	  log.info("Activation finished before previous state has been determined");
	}
	// When previousLicenseStatus is still null, the tracker is built from null, as the log line
	// above records.
	LicenseChangeTracker licenseTracker = new LicenseChangeTracker(previousLicenseStatus);
	licenseTracker.compareToInitialLicenseStatus(licensingStatus);
	
	Product product = getProduct();
	if(Product.STANDALONE.equals(product)) {
	  return;
	}
	else if (Arrays.asList(Product.NETBEANS, Product.INTELLIJ, Product.ECLIPSE, Product.VSCODE).contains(product) && licensingStatus.isValid()) {
	  showJRebelActivatedNotification();
	} else if (licenseTracker.isTrialActivated() || licenseTracker.isLicenseActivatedForFirstTime()) {
	  scheduleSuccessfulActivationNotification("Next: <a href=\"" + WebLink.getWhatNextLink(product) + "\">Run application server with JRebel agent.</a>");
	} else if (licenseTracker.isLicenseRenewed()) {
	  scheduleSuccessfulActivationNotification("Thanks for being our customer. You rock!");
	} else if (licensingStatus.hasError() && licensingStatus.errorMessage.getExceptionMessage() != null) {
	  consoleLog.error("Activation failed. " + licensingStatus.errorMessage.getText());
	}
  }
  
  /**
   * Sends the "JRebel is ready to use" notification that points to the startup settings (shown
   * while they were not yet visited with a valid license).
   */
  public static void sendVerifyStartupSettingsNotification() {
    getInstance().showJRebelActivatedNotification();
  }

  public void showJRebelActivatedNotification() {
    String message = "Next: <a href=\"openProjectListPage\">enable JRebel for projects.</a>";
    // Adds a setup-guide check to the startup-settings condition, so nothing shows once the guide
    // has been opened.
    UserNotificationCondition condition = new VerifyStartupSettingsNotificationCondition() {
	  @Override
	  public boolean isNotificationValid(UserNotifications source, Notification notification) {
		return !JRebelClientAdapter.getInstance().isSetupGuideOpened() && super.isNotificationValid(source, notification);
	  }
    };

	scheduleSuccessfulActivationNotification(message, condition);
  }
  
  private void scheduleSuccessfulActivationNotification(String message) {
	  scheduleSuccessfulActivationNotification(message, null);
  }

  private void scheduleSuccessfulActivationNotification(String message, UserNotificationCondition condition) {
	createSingleNotification(Level.INFO, "JRebel is ready to use", message, condition);
  }

  public void suspendNewNotifications() {
	log.info("suspendNewNotifications");
	shouldSuspendNewNotifications.incrementAndGet();
  }

  /**
   * Synchronized on the same monitor as schedule, so a builder cannot be stored after the pop.
   * Example: count 2 becomes 1 and nothing is returned; count 1 becomes 0 and the held builder is
   * returned and cleared. A negative count is reset to zero before the decrement.
   */
  private synchronized Notification.Builder stopAndPopSuspendedNotification() {
	Notification.Builder suspendedBuilder = null;

	if (shouldSuspendNewNotifications.get() < 0) {
	  log.warn("programmer error: should-suspend-notifications 'resume' is called more than 'suspend' method.");
	  shouldSuspendNewNotifications.set(0);
	}

	if (shouldSuspendNewNotifications.decrementAndGet() == 0) {
	  suspendedBuilder = suspendedMessage.getAndSet(null);
	}
	return suspendedBuilder;
  }

  public void resumeNewNotifications() {
	log.info("resumeNewNotifications");
	Notification.Builder suspendedNotification = stopAndPopSuspendedNotification();
	if (suspendedNotification != null) {
	  // Sending happens after the synchronized pop has returned.
	  suspendedNotification.send();
	}
  }

  /**
   * Decides whether the "enable JRebel for projects" hint is still worth showing; it needs a valid
   * last licensing status and no sign that the user already worked with JRebel.
   */
  private static class VerifyStartupSettingsNotificationCondition implements UserNotificationCondition {
	private final MetricsStatistics statistics = MetricsStatisticsProvider.getInstance();

	@Override
	public boolean isNotificationValid(UserNotifications source, Notification notification) {
	  // Once recorded as visited, the hint is never shown again.
	  if (StartupScenarioPreferences.hasVisitedIdeStartupSettingsWhileActivated()) {
		return false;
	  }

	  LicensingStatus  lastLicensingStatus = Watcher.getInstance().getLastLicensingStatus();
	  if (lastLicensingStatus != null && lastLicensingStatus.isValid()) {
		try {
		  // Existing remote syncs or redeploys mean setup already happened, so the visited flag is
		  // saved and later checks stop early.
		  if (hasRemoteSyncs() || hasRedeploys()) {
			StartupScenarioPreferences.saveIdeStartupSettingsVisitedWhileActivated();
			return false;
		  }

		  return true;
		} catch (Exception e) {
		  log.error("Failed to look up existing stats", e);
		  return true;
		}
	  } else {
        log.warn("Can't show VerifyStartupSettings as license is not valid");
		return false;
	  }
	}

	private boolean hasRemoteSyncs() {
	  // Checks the metrics total at the current time first, then the stored preference count,
	  // which defaults to 0.
	  if (statistics.getTotalRemoteSyncCount(System.currentTimeMillis()) > 0) {
		return true;
	  }

	  // Fall back to the remote sync count stored in preferences
	  IntegerPreference remoteSyncCount = PreferencesWrapper.getInstance().getIntegerPref("ide.remote.sync-count-total", 0);
	  return remoteSyncCount.getValue() > 0;
	}

	private boolean hasRedeploys() {
	  return statistics.getTotalRedeployCount(System.currentTimeMillis()) > 0;
	}
  }

  /**
   * Valid only while not superseded and while Watcher reports no valid license; the flag is
   * volatile so whichever thread evaluates the condition sees it turned off.
   */
  private static class InvalidLicenseNotificationCondition implements UserNotificationCondition {
	volatile boolean keepNotification = true;

	@Override
	public boolean isNotificationValid(UserNotifications source, Notification notification) {
	  return keepNotification && !Watcher.getInstance().hasValidLicense();
	}
  }

  /**
   * Called only from synchronized scheduling methods, which keeps the swap of the shared field
   * consistent.
   */
  private void dismissPreviousNotification(InvalidLicenseNotificationCondition nextCondition) {
	invalidLicenseNotificationCondition.keepNotification = false;
	invalidLicenseNotificationCondition = nextCondition;
  }

  /**
   * Expired paid license: recurring and unavoidable, limited by preferences to three showings at
   * least 24 hours apart, and the state listener records each showing. Example: shown twice, last
   * 10 hours ago, so it is blocked for 14 more hours; after the third showing it stays blocked
   * until resetExpiredLicenseNotificationShowing runs.
   */
  private synchronized void scheduleLicenseExpiredNotification() {
	String message = "<a href=\"" + WebLink.getViewPurchaseOptionsLink(getProduct()) + "\">Renew</a>" + " or " + "<a href=\"" + "openLicenseActivationEnterLicense" + "\">enter license.</a>";
	log.trace("scheduleLicenseExpiredNotification");
	InvalidLicenseNotificationCondition nextCondition = new InvalidLicenseNotificationCondition() {
		@Override
		public boolean isNotificationValid(UserNotifications source, Notification notification) {
			if (!super.isNotificationValid(source, notification)) {
				log.trace("Can not show expired notification due to parent conditions");
				return false;
			}
			if (getLicenseExpireNotificationShowCount().getValue() >= 3) {
				log.trace("Can not show expired notification because already shown max times");
				return false;
			}
			if (getLastLicenseExpireNotificationTimestamp().getValue() > System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)) {
				log.trace("Can not show expired notification because showed less than 24h ago");
				return false;
			}
			log.trace("Can show expired license notification");
			return true;
		}
	};
	dismissPreviousNotification(nextCondition);
	Notification.Builder notificationBuilder = UserNotifications.getInstance().startNotification(Repeat.RECURRING, Area.LICENSING, Level.WARNING)
			  .setMessage(new HtmlMessageProducer("JRebel license has expired", message))
			  .immediate()
			  .addStateListener(new UserNotificationEventListener() {
					@Override
					public void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification) {
						if (event == NotificationEvent.SHOWN) {
							log.trace("Licence expired notification was shown: {}", event);
							getLastLicenseExpireNotificationTimestamp().setValue(System.currentTimeMillis());
							getLicenseExpireNotificationShowCount().increment();
						}
					}
			  })
			  .setUnavoidable()
			  .setCondition(nextCondition);


	schedule(notificationBuilder);
  }

  /**
   * Removing both preferences brings back their defaults of 0, so showings are counted from zero
   * again.
   */
  public static void resetExpiredLicenseNotificationShowing() {
	log.trace("Licence expired notification preferences reset");
	getLastLicenseExpireNotificationTimestamp().remove();
	getLicenseExpireNotificationShowCount().remove();
  }

  private static LongPreference getLastLicenseExpireNotificationTimestamp() {
	return PreferencesWrapper.getInstance().getLongPref("ide.license.expired-notification.last-warning-time", 0L);
  }

  private static IntegerPreference getLicenseExpireNotificationShowCount() {
	return PreferencesWrapper.getInstance().getIntegerPref("ide.license.expired-notification.show-count", 0);
  }

  /**
   * Recurring invalid-license notification: it shows again after 3 hours, with a display time of
   * 13 minutes and fade-off starting at 3 minutes.
   */
  private synchronized void scheduleInvalidLicenseNotification(Level level, String title, String message, InvalidLicenseNotificationCondition condition) {
	log.trace("scheduleInvalidLicenseNotification: " + title + " | " + message);
	dismissPreviousNotification(condition);
	Notification.Builder notificationBuilder = UserNotifications.getInstance()
		  .startNotification(Repeat.RECURRING, Area.LICENSING, level)
		  .setMessage(new HtmlMessageProducer(title, message))
		  .immediate()
		  .setDelayBeforeRecurringShow(TimeUnit.HOURS.toMillis(3))
		  .setTimeToShowInMilliseconds(TimeUnit.MINUTES.toMillis(13))
		  .setTimeToStartFadeoff(TimeUnit.MINUTES.toMillis(3))
		  .setCondition(condition);

	schedule(notificationBuilder);
  }

  private synchronized void createSingleNotification(Level level, String title, String message, UserNotificationCondition condition) {
    createSingleNotification(level, title, message, condition, null);
  }

  /**
   * One-shot notification; the listener and condition are attached only when given.
   */
  private synchronized void createSingleNotification(Level level, String title, String message, UserNotificationCondition condition, UserNotificationEventListener listener) {
    log.trace("createSingleNotification: " + title + " | " + message);
    Notification.Builder notificationBuilder = UserNotifications.getInstance()
      .startNotification(Repeat.ONCE, Area.LICENSING, level)
      .setMessage(new HtmlMessageProducer(title, message))
      .immediate();
    if (listener != null) {
      notificationBuilder.addStateListener(listener);
    }

	if (condition != null) {
	  notificationBuilder.setCondition(condition);
	}

    schedule(notificationBuilder);
  }

  /**
   * Synchronized with stopAndPopSuspendedNotification, so the suspend check and store cannot
   * interleave with a resume.
   */
  private synchronized void schedule(Notification.Builder notificationBuilder) {
	log.trace("schedule notificationBuilder. shouldSuspendNewNotifications=" + (shouldSuspendNewNotifications.get() > 0));
	if (shouldSuspendNewNotifications.get() > 0) {
	  suspendedMessage.set(notificationBuilder);
	} else {
	  notificationBuilder.send();
	}
  }

  /**
   * If two threads race, compareAndSet lets only one new instance be stored and both return that
   * stored one.
   */
  public static LicenseNotifier getInstance() {
	if (instance.get() == null) {
	  instance.compareAndSet(null, new LicenseNotifier());
	}
	return instance.get();
  }

  /**
   * Drops the held builder without sending it and leaves the suspend counter unchanged.
   */
  public void purgeSuspendedNotification() {
    suspendedMessage.set(null);
  }

  public static void disposeInstance() {
    // The static reference is cleared first, so a later getInstance creates a fresh instance.
    final LicenseNotifier notifier = instance.getAndSet(null);
    if (notifier != null) {
      notifier.dispose();
    }
  }

  public void dispose() {
    JRebelLicensing.removeActivationFinishedListener(this);
  }
}
