/*
 * Builds report messages and delivers them. Most go through sendAsync onto one static
 * MetricsExecutor shared by every instance, where each message is built, checked against each
 * filter and sent to segmentIOBackend, with success and error callbacks run on that worker thread.
 * Reload, stats and identify-only cloud-remote sends are throttled by static next-allowed
 * timestamps, and the startup message is sent once per class load. Stats and cloud-remote stats
 * record their progress in preferences only after a successful send. Activation is the exception:
 * it sends synchronously on the caller's thread.
 */
package org.zeroturnaround.javarebel.reporting;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.MetricsStatistics;
import org.zeroturnaround.javarebel.MetricsStatisticsFactory;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.backend.impl.BrowserController;
import org.zeroturnaround.javarebel.reporting.backend.impl.SegmentIOBackend;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.ActivateMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConfiguredMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConnectivityMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.MulticastMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.RegisterMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ReloadMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StartupMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatsMessage;

public class MixpanelMetrics implements Metrics {

  /**
   * Minimum gaps between throttled sends, in milliseconds: reload 5 s; stats 5 min and
   * cloud-remote identify 1 h, both cut to 5 s when the rebel.test.metrics system property is
   * "true".
   */
  private static final long MIN_RELOAD_INTERVAL = 1000 * 5;
  private static final boolean IS_TESTING_METRICS = "true".equals(System.getProperty("rebel.test.metrics"));
  private static final long MIN_STATS_INTERVAL = IS_TESTING_METRICS ? 1000 * 5 : 1000 * 60 * 5;
  private static final long MIN_CLOUDREMOTE_STATS_INTERVAL = IS_TESTING_METRICS ? 1000 * 5 : 1000 * 60 * 60;
  private static final String STARTUP_COUNT_KEY = "last-startup-count";
  private static final String LAST_STATS_DATE_KEY = "last-stats-date";
  private static final String LAST_CLOUD_REMOTE_STATS_DATE_KEY = "last-cr-stats-date";
  public static final String IDE_COUNT_PROJECTS_WITH_JREBEL_ENABLED = "ide.projects-with-jrebel";

  /**
   * Started once in the static initializer when the class loads, so the worker exists before any
   * instance is made and is never stopped here.
   */
  private static final MetricsExecutor executor = new MetricsExecutor();
  static {
    executor.start();
  }
  /**
   * Static, so throttling and the one-time startup flag apply across all instances in the class
   * loader.
   */
  private static volatile boolean startupMessageSent = false;
  private static volatile long nextReloadEventAllowedAt = 0L;
  private static volatile long nextStatsCheckAllowedAt = 0;
  private static volatile long nextCloudRemoteMsgCheckAllowedAt = 0;

  private final MessageBackend segmentIOBackend;
  private final MessageBackend browserController;
  private final Preferences preferences;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final List<MetricsFilter> filters;
  private final List<MessagingErrorCallback> globalErrorCallbacks;

  public MixpanelMetrics(
                          Preferences preferences,
                          UserMetadata userMetadata,
                          JRebelMetadata jRebelMetadata,
                          List<MetricsFilter> filters,
                          List<MessagingErrorCallback> globalErrorCallbacks) {
    this.preferences = preferences;
    this.segmentIOBackend = new SegmentIOBackend(preferences);
    this.browserController = new BrowserController(preferences, userMetadata);
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
    this.filters = filters;
    this.globalErrorCallbacks = globalErrorCallbacks;
  }

  @Override
  public void sendActivationMessage(Licensing.SDKLicenseInfo licenceInfo, MessagingErrorCallback registerErrorCallback, MessagingErrorCallback activateErrorCallback) {
    RegisterMessage registerMessage = new RegisterMessage(licenceInfo, userMetadata, jRebelMetadata);
    send(registerMessage, browserController, null, new MessagingErrorCallback[] {registerErrorCallback});
    filterAndSend(new ActivateMessage(licenceInfo, userMetadata, jRebelMetadata, preferences), segmentIOBackend, null, new MessagingErrorCallback[] {activateErrorCallback});
  }

  @Override
  public void sendReloadMessage(SDKLicenceInfoProvider licenseInfoProvider) {
    long now = System.currentTimeMillis();
    // Example: a reload at t=10,000 ms sets the next allowed time to 15,000, so a call at 12,000
    // is dropped and one at 15,000 is queued.
    if (now < nextReloadEventAllowedAt) {
      return;
    }
    nextReloadEventAllowedAt = now + MIN_RELOAD_INTERVAL;
    final SDKLicenceInfoProvider info = licenseInfoProvider;
    // Licence info is read when the task runs on the worker thread, not at call time.
    sendAsync(new MessageBuilder() {
      public ReportMessage build() {
        return new ReloadMessage(info.getLicenceInfo(), preferences, userMetadata, jRebelMetadata);
      }
    });
  }

  @Override
  public void sendConfiguredMessage(SDKLicenceInfoProvider licenseInfoProvider, final boolean isDirectoryMonitored) {
    final SDKLicenceInfoProvider info = licenseInfoProvider;
    sendAsync(new MessageBuilder() {
      public ReportMessage build() {
        return new ConfiguredMessage(info.getLicenceInfo(), isDirectoryMonitored, userMetadata, jRebelMetadata);
      }
    });
  }

  @Override
  public void sendStartupMessage(SDKLicenceInfoProvider licenseInfoProvider) {
    if (startupMessageSent) {
      return;
    }
    startupMessageSent = true;

    // A missing count reads as "0", so the first startup reports 1. The new count is stored only
    // in the success callback, so a failed send keeps the old value and the next startup reports
    // the same number.
    final long count = 1 + Long.valueOf(preferences.get(STARTUP_COUNT_KEY, "0"));
    final SDKLicenceInfoProvider info = licenseInfoProvider;

    sendAsync(new MessageBuilder() {
      public ReportMessage build() {
        return new StartupMessage(info.getLicenceInfo(), count, userMetadata, jRebelMetadata);
      }
    }, new MessagingCallback() {
      public void callback(ReportMessage message) {
        preferences.put(STARTUP_COUNT_KEY, String.valueOf(count));
      }
    });
  }

  @Override
  public void sendStatsMessage(SDKLicenceInfoProvider licenseInfoProvider) {
    long now = System.currentTimeMillis();
    if (now < nextStatsCheckAllowedAt) {
      return;
    }
    nextStatsCheckAllowedAt = now + MIN_STATS_INTERVAL;

    // The throttle timestamp is set before any early return, so an empty result still blocks
    // rechecking for the interval. In testing mode the last date is ignored, so all available
    // dailies are fetched each time and no date is stored.
    final String lastDate = IS_TESTING_METRICS ? null : preferences.get(LAST_STATS_DATE_KEY);
    List<MetricsStatistics.Daily> dailies = MetricsStatisticsFactory.getInstance().getDailyStatistics(lastDate);
    if (dailies.isEmpty()) {
      return;
    }
    // With no stored date, only the last daily in the list is sent; its success stores a date, so
    // later runs continue from there.
    if (lastDate == null) { // first time run
      dailies = Collections.singletonList(dailies.get(dailies.size() - 1));
    }
    for (final MetricsStatistics.Daily daily : dailies) {
      final SDKLicenceInfoProvider info = licenseInfoProvider;
      sendAsync(new MessageBuilder() {
        public ReportMessage build() {
          return new StatsMessage(info.getLicenceInfo(), daily, userMetadata, jRebelMetadata, preferences);
        }
      }, new MessagingCallback() {
        public void callback(ReportMessage message) {
          if (IS_TESTING_METRICS == false) {
            // Each successful send stores its daily's date, and callbacks run in queue order, so
            // the date of the last daily to succeed is what remains.
            preferences.put(LAST_STATS_DATE_KEY, daily.getDate());
          }
        }
      });
    }
  }

  public ReportMessage createStatsMessage(SDKLicenceInfoProvider licenseInfoProvider) {
    // Unlike sendStatsMessage, this applies no throttle, ignores testing mode, stores nothing and
    // returns the last daily after the stored date. When there is none, it returns an empty stats
    // placeholder, so callers never get null.
    final String lastDate = preferences.get(LAST_STATS_DATE_KEY);
    final List<MetricsStatistics.Daily> dailies = MetricsStatisticsFactory.getInstance().getDailyStatistics(lastDate);
    if (dailies.isEmpty()) {
      return new StatisticsMessage("stats", MessageType.Stats, licenseInfoProvider.getLicenceInfo(), userMetadata, jRebelMetadata) {
        // do nothing, just a dummy object
      };
    }
    return new StatsMessage(licenseInfoProvider.getLicenceInfo(), dailies.get(dailies.size() - 1), userMetadata, jRebelMetadata, preferences);
  }

  @Override
  public void sendMulticastMessage(SDKLicenceInfoProvider licenseInfoProvider) {
    final SDKLicenceInfoProvider info = licenseInfoProvider;
    sendAsync(new MessageBuilder() {
      public ReportMessage build() {
        return new MulticastMessage(info.getLicenceInfo(), userMetadata, jRebelMetadata);
      }
    });
  }

  @Override
  public void sendCloudRemoteStatsMessage(final CloudRemoteStatsMessage message, final MessagingCallback messagingCallback)
  {
    // Identify-only messages are throttled by time since the last accepted call; all other
    // messages go at most once per UTC calendar day.
    if (message.isIdentifyOnly()) {
        long now = System.currentTimeMillis();
        if (now < nextCloudRemoteMsgCheckAllowedAt) {
          return;
        }
        nextCloudRemoteMsgCheckAllowedAt = now + MIN_CLOUDREMOTE_STATS_INTERVAL;
        sendAsync(new MessageBuilder() {
          public ReportMessage build() {
            return message;
          }
        }, messagingCallback);
    }
    else {
      final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      final String today = dateFormat.format(new Date());
      final String lastDate = preferences.get(LAST_CLOUD_REMOTE_STATS_DATE_KEY);
      // Zero-padded yyyy-MM-dd strings sort in date order, so this skips when today is not later
      // than the stored day. The day is stored only after a successful send, before the caller's
      // callback runs.
      if (lastDate != null && today.compareTo(lastDate) <= 0) {
        return;
      }
      sendAsync(new MessageBuilder() {
          public ReportMessage build() {
            return message;
          }
      },
        new MessagingCallback() {
          public void callback(ReportMessage reportMessage) {
            preferences.put(LAST_CLOUD_REMOTE_STATS_DATE_KEY, today);
          }
        },
        messagingCallback);

    }
  }

  /**
   * Building is deferred to the worker thread. No per-call error callbacks are passed, so failures
   * reach only the global error callbacks.
   */
  private void sendAsync(final MessageBuilder messageBuilder, final MessagingCallback... callbacks) {
    executor.add(new Runnable() {
      public void run() {
        filterAndSend(messageBuilder.build(), segmentIOBackend, callbacks, null);
      }
    });
  }

  private void filterAndSend(ReportMessage message, MessageBackend backend, MessagingCallback[] callbacks, MessagingErrorCallback[] errorCallbacks) {
    // Any filter that discards the message stops delivery, and then no callbacks of either kind
    // run.
    for (MetricsFilter filter : filters) {
      if (filter.shouldDiscardMessage(message)) {
        return;
      }
    }
    send(message, backend, callbacks, errorCallbacks);
  }

  private void send(ReportMessage message, MessageBackend backend, MessagingCallback[] callbacks, MessagingErrorCallback[] errorCallbacks) {
    // Success callbacks sit inside the try, so an exception thrown by one is reported to the error
    // callbacks as if the send had failed, and the remaining success callbacks are skipped. Global
    // error callbacks run before the per-call ones.
    try {
      backend.sendMessage(message);
      if (callbacks != null) {
        for (MessagingCallback callback : callbacks) {
          callback.callback(message);
        }
      }
    }
    catch (Exception e) {
      for (MessagingErrorCallback globalErrorCallback : globalErrorCallbacks) {
        globalErrorCallback.callback(message, e);
      }
      if (errorCallbacks != null) {
        for (MessagingErrorCallback errorCallback : errorCallbacks) {
          errorCallback.callback(message, e);
        }
      }
    }
  }

  /**
   * Defers message construction, so licence info and statistics are read when the queued task
   * runs.
   */
  private interface MessageBuilder {
    ReportMessage build();
  }

  @Override
  public void sendConnectivityMessage(SDKLicenceInfoProvider licenseInfoProvider, final boolean isOffline) {
    final SDKLicenceInfoProvider info = licenseInfoProvider;
    sendAsync(new MessageBuilder() {
      public ReportMessage build() {
        return new ConnectivityMessage(info.getLicenceInfo(), isOffline, userMetadata, jRebelMetadata);
      }
    });
  }

}
