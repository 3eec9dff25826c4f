/*
 * Runs plugin startup in two once-only stages, guarded by static AtomicBooleans that every
 * instance and subclass shares. criticalStart runs the subclass hooks for the client adapter and
 * IDE instance, then starts Watcher and the JVM cache. start runs criticalStart first and then a
 * fixed series of detections, preference bookkeeping and notifications. It ends by scheduling a
 * delayed background check of an external agent path. An exception in the second stage is logged,
 * and the steps after it are skipped. Order matters: switchToGriffinAgentIfRequired reads the
 * recorded plugin version and first install timestamp before later steps write them.
 */
package org.zeroturnaround.jrebel.ide.common;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.HibernateDetector;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.util.AgentValidationUtil;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.SupportDialogOnboardingNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.UpgradeToJRebel7Notifier;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.utils.RebelBaseUtils;

public abstract class CommonStartup {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CommonStartup.class);
  /**
   * Static, so the once-only guard spans all instances in the class loader, not just one startup
   * object.
   */
  private static AtomicBoolean criticalStarted = new AtomicBoolean(false);
  private static AtomicBoolean started = new AtomicBoolean(false);

  protected abstract void startNewVersionCheck();

  protected abstract void initJvmCache();

  @NotNull
  protected abstract IdeInstance createAndGetIdeInstance();

  protected abstract void initJRebelClientAdapter();

  @NotNull
  protected abstract UserNotificationRenderer getUserNotificationRenderer();

  protected void lookupLatestNightly() {

  }

  /**
   * Starts the components that everything else depends on; runs only once.
   */
  public void criticalStart() {
    // getAndSet returns the old value, so only the first caller continues. The flag is set before
    // any work, so if a hook throws, later calls do not retry.
    if (criticalStarted.getAndSet(true)) {
      return;
    }

    // Initialize Client Adapter
    initJRebelClientAdapter();
    // Set IDE specific features
    IdeInstance.setInstance(createAndGetIdeInstance());

    // Start Watcher
    Watcher.init();

    initJvmCache();
  }

  /**
   * Starts all the needed services and components.
   */
  public void start() {
    // Same guard as criticalStart; a caller that already ran criticalStart directly just finds it
    // skipped here.
    if (started.getAndSet(true)) {
      return;
    }
    // Outside the try, so exceptions from the critical stage reach the caller instead of being
    // logged.
    criticalStart();
    try {

      // Force Hibernate detection
      HibernateDetector.getInstance().start();

      RebelBaseUtils.detectLogFiles();

      // Register the IDE's notification renderer
      UserNotifications.getInstance().addUserNotificationRenderer(getUserNotificationRenderer());

      // Must run before setFirstInstallTimestamp and writePluginVersionToPrefs. On a fresh machine
      // neither value exists yet; writing them first would make the next checks see a timestamp
      // and switch for the wrong reason.
      switchToGriffinAgentIfRequired();
      JRebelClientSettings.setFirstInstallTimestamp();
      // The migration may start a background thread, and start does not wait for it.
      performNeededMigrations();
      RebelBaseUtils.checkRebelFolderSource();
      SupportDialogOnboardingNotifier.show();

      saveNotificationEnablementToPrefs();
      saveAgentSourceToPrefs();

      writePluginVersionToPrefs();
      resetRebelStatsPropertyOnce();

      startNewVersionCheck();

      scheduleExternalAgentValidation();

      lookupLatestNightly();
      log.info("started successfully");
    } catch (Exception e) {
      log.warn("unexpected exception", e);
    }
  }

  private void scheduleExternalAgentValidation() {
    // The timer thread is a daemon, so it does not keep the JVM alive; the task runs once, 5
    // seconds (5000 ms) after scheduling.
    Timer timer = new Timer("rebel-external-agent-validation", true);
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        JRebelClientSettings clientSettings = JRebelClientAdapter.getInstance().getClientSettings();
        JRebelClientSettings.AgentSelection agentSelection = clientSettings.getAgentSelection();
        log.debug("Current agent selection is {}", agentSelection);
        // Calling equals on the constant keeps a null selection from throwing; null simply skips
        // validation.
        if (JRebelClientSettings.AgentSelection.EXTERNAL.equals((agentSelection))) {
          String externalAgentPath = clientSettings.getExternalAgentPath();
          log.debug("External agent path is {}", externalAgentPath);
          AgentValidationUtil.validateJRebelPath(externalAgentPath);
        }
      }
    };
    timer.schedule(task, TimeUnit.SECONDS.toMillis(5));
  }

  @NotNull
  public static List<Watcher.Listener> getLicenseChangeListeners() {
    // Users who already saw the startup settings while activated get no listener at all.
    if (PreferencesHelper.hasVisitedIdeStartupSettingsWhileActivated()) {
      return Collections.emptyList();
    }
    Watcher.Listener listener = new Watcher.Listener() {
      @Override
      public void licenseStatusChanged(LicensingStatus newStatus) {
        // Loading states are ignored, so the listener stays registered until a definite status
        // arrives.
        if (newStatus.isLoading()) {
          return;
        }
        if (newStatus.isValid()) {
          LicenseNotifier.sendVerifyStartupSettingsNotification();
        }

        // Removes itself after the first non-loading status, valid or not, so it sends the verify
        // notification at most once.
        Watcher.removeLicenseChangeListener(this);
      }
    };
    return Collections.singletonList(listener);
  }

  static void saveNotificationEnablementToPrefs() {
    BooleanPreference notificationsPref = PreferencesWrapper.getInstance().getBooleanPref("ide.notifications.disabled", false);
    boolean notificationsDisabled = !JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled();
    log.trace("Notifications enablement: prefs: {}, actual: {}", notificationsPref.getValue(), notificationsDisabled);
    // The preference stores "disabled", the inverse of isNotificationsEnabled, and is written only
    // when it differs from the current state.
    if (!notificationsPref.getValue().equals(notificationsDisabled)) {
      log.trace("Updating prefs to value {}", notificationsDisabled);
      notificationsPref.setValue(notificationsDisabled);
    }
  }

  public static void saveAgentSourceToPrefs() {
    StringPreference sourcePref = PreferencesWrapper.getInstance().getStringPref("ide.agent.source", "");
    JRebelClientSettings.AgentSelection selection = JRebelClientAdapter.getInstance().getClientSettings().getAgentSelection();
    // A null selection maps to "embedded" here, but the next check skips the write, so the stored
    // value is left unchanged.
    String newValue = selection == JRebelClientSettings.AgentSelection.EXTERNAL ? "external" : "embedded";
    if (selection != null && !sourcePref.getValue().equals(newValue)) {
      log.trace("Saving agent source pref {} to {}:{}", sourcePref.getValue(), selection, newValue);
      sourcePref.setValue(newValue);
    }
  }

  static void writePluginVersionToPrefs() {
    String pluginVersionAsString = JRebelClientAdapter.getInstance().getClientSettings().getProperty(JRebelClientSettings.PROPERTY_REBEL_VERSION);
    // The recent version is always overwritten, and the newest only when absent or older. For
    // example, with newest 2.0 stored and this plugin at 1.5, recent becomes 1.5 and newest stays
    // 2.0.
    Version pluginVersion = new Version(pluginVersionAsString);

    JRebelClientSettings.setIdeRecentInstalledVersion(pluginVersion);
    Version newestVersion = JRebelClientSettings.getIdeNewestInstalledVersion();
    if (newestVersion == null || pluginVersion.isAfter(newestVersion)) {
      JRebelClientSettings.setIdeNewestInstalledVersion(pluginVersion);
    }
  }

  static void switchToGriffinAgentIfRequired() {
    boolean shouldSwitchToGriffinAgent = shouldSwitchToGriffinAgent();
    if (shouldSwitchToGriffinAgent) {
      JRebelClientAdapter.getInstance().getClientSettings().switchJRebelClientToGriffin();
      log.debug("Successfully switched to newer JRebel agent");
    }
    // The notifier gets the decision whether or not a switch happened, and is shown in both cases.
    UpgradeToJRebel7Notifier.setValidUpgrader(shouldSwitchToGriffinAgent);
    UpgradeToJRebel7Notifier.show();
  }

  static boolean shouldSwitchToGriffinAgent() {
    // Never switch if a plugin version has already been recorded.
    if (JRebelClientSettings.getIdeRecentInstalledVersion() != null) {
      log.debug("Not switching to Griffin as have used JRebel7 before.");
      return false;
    }

    // An earlier installation left its timestamp, so switch.
    if (JRebelClientSettings.getFirstInstallTimestamp() != null) {
      log.debug("Trying to switch to newer JRebel agent as we have trace of installation timestamp.");
      return true;
    }

    // Reached only when no plugin version and no timestamp are recorded. A null selection or
    // GRIFFIN returns false; LEGACY or EXTERNAL returns true.
    JRebelClientSettings.AgentSelection agentSelection = JRebelClientAdapter.getInstance().getClientSettings().getAgentSelection();
    if (agentSelection != null) {
      if (!JRebelClientSettings.AgentSelection.GRIFFIN.equals(agentSelection)) {
        log.debug("Trying to switch to newer JRebel agent as griffin agent was not selected.");
        return true;
      }
    }

    log.trace("Didn't have to switch to newer agent");
    return false;
  }

  /**
   * Conversions and configurations migrations.
   */
  private static void performNeededMigrations() {
    // The null default makes isPresent false only when the entry was never stored. If the
    // migration thread fails before writing it, the migration runs again on the next start.
    BooleanPreference sourcePref = PreferencesWrapper.getInstance().getBooleanPref("ide.hasSeenFirstReloadNotification", null);
    if (!sourcePref.isPresent()) {
      migrateSeenFirstReload();
    }
  }

  private static void migrateSeenFirstReload() {
    Runnable migrationRun = new Runnable() {
      @Override
      public void run() {
        MetricsStatistics statistics = MetricsStatisticsProvider.getInstance();
        // Any reload counted up to now, even one, marks the first-reload notification as already
        // seen.
        long reloadCount = statistics.getTotalRedeployCount(System.currentTimeMillis());
        log.info("Reloads done as per stats: {}", reloadCount);
        PreferencesWrapper.getInstance().getBooleanPref("ide.hasSeenFirstReloadNotification", null).setValue(reloadCount > 0);
      }
    };
    Thread migrationThread = new Thread(migrationRun);
    // Daemon thread, so reading statistics neither delays startup nor keeps the JVM running.
    migrationThread.setDaemon(true);
    migrationThread.setName("seen-first-reload-migration");
    migrationThread.start();
  }

  /**
   * One time reset of the rebel.stats property.
   */
  static void resetRebelStatsPropertyOnce() {
    // The false default means "not yet reset".
    BooleanPreference rebelStatsFlagRemoved = PreferencesWrapper.getInstance().getBooleanPref("ide.properties.rebel-stats-reset", false);
    if (!rebelStatsFlagRemoved.getValue()) {
      try {
        log.debug("Resetting 'rebel.stats' property once");
        JRebelConfiguration.getDefault().removeCustomProperty("rebel.stats");
      } finally {
        // Set in finally, so the removal is tried at most once even if it throws; the exception
        // still reaches the catch in start.
        rebelStatsFlagRemoved.setValue(true);
      }
    }
  }
}
