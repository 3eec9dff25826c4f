/*
 * Builds report messages about this process, such as startup, reload, configuration, connectivity,
 * multicast, activation and per-day statistics, each carrying licence info plus user and JRebel
 * metadata, and sends them. Most sends go through sendAsync: a builder is queued on the executor
 * with messageDelay and built only when the task runs, then passed through the filters and sent on
 * the main backend. Success runs the global callbacks and then the per-call callbacks; failure
 * runs the error callbacks in the same order. Static volatile fields throttle reload and stats
 * checks and limit the startup message to one per loaded class. Preferences hold first-seen times,
 * the startup count and the last day whose stats were sent.
 */
package org.zeroturnaround.javarebel.reporting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.LazyInitMessageBackendDecorator;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.javarebel.reporting.model.builder.StatsMessageBuilder;
import org.zeroturnaround.javarebel.reporting.model.impl.ActivateMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConfiguredMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConnectivityMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.MulticastMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.RegisterMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ReloadMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StartupMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;

/**
 * <p>
 * Reporting class for various statistics.
 * All sent reports carry user and JRebel metadata.
 * </p>
 */
public class MixpanelMetrics implements Metrics {

    /**
     * Milliseconds between accepted reload messages; sendReloadMessage drops any call that comes
     * sooner.
     */
    private static final long MIN_RELOAD_INTERVAL = 5000;
    /**
     * When this system property is exactly "true", stats sending neither reads nor writes the last
     * stats date, so every check starts from the epoch.
     */
    private static final boolean IS_TESTING_METRICS = "true".equals(System.getProperty("rebel.test.metrics"));

    private static final String CONFIGURED_FIRST_TIME = "configured-startup-time";
    private static final String STARTUP_FIRST_TIME = "first-startup-time";
    private static final String STARTUP_COUNT_KEY = "last-startup-count";
    /**
     * The stored value is a day's date that dayAfter parses as "yyyy-MM-dd"; the next stats range
     * begins the day after it.
     */
    private static final String LAST_STATS_DATE_KEY = "last-stats-date";

    private final MetricsExecutor executor;
    /**
     * These three are static, so every instance of this class shares the startup flag and both
     * throttles.
     */
    private static volatile boolean startupMessageSent = false;
    private static volatile long nextReloadEventAllowedAt = 0;
    private static volatile long nextStatsCheckAllowedAt = 0;

    private final SDKLicenceInfoProvider licenceInfoProvider;
    private final MessageBackend segmentIOBackend;
    private final MessageBackend browserController;
    private final Preferences preferences;
    private final UserMetadata userMetadata;
    private final JRebelMetadata jRebelMetadata;
    private final List<MetricsFilter> filters;

    private final List<MessagingErrorCallback> globalErrorCallbacks;
    private final List<MessagingCallback> globalSuccessCallbacks;

    private final int messageDelay;
    private final MetricsStatistics stats;
    private final StatsPersister statsPersister;

    /**
     * Milliseconds added to the current time after each stats check; calls before that moment
     * return at once.
     */
    private final long minStatsInterval;

    MixpanelMetrics(Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                    MetricsExecutor executor, List<MetricsFilter> filters,
                    List<MessagingErrorCallback> globalErrorCallbacks, List<MessagingCallback> globalSuccessCallbacks,
                    int messageDelay, SDKLicenceInfoProvider licenceInfoProvider,
                    MessageBackend segmentIOBackend, MessageBackend browserController,
                    MetricsStatistics stats, long minStatsInterval) {
        this.licenceInfoProvider = licenceInfoProvider;
        this.preferences = preferences;
        // Both backends are used only through the lazy-init decorator, never through the objects
        // that were passed in.
        this.segmentIOBackend = new LazyInitMessageBackendDecorator(segmentIOBackend);
        this.browserController = new LazyInitMessageBackendDecorator(browserController);
        this.userMetadata = userMetadata;
        this.jRebelMetadata = jRebelMetadata;
        this.filters = filters;
        this.globalErrorCallbacks = globalErrorCallbacks;
        this.globalSuccessCallbacks = globalSuccessCallbacks;
        this.messageDelay = messageDelay;
        this.stats = stats;
        this.executor = executor;
        // Started here so that tasks queued by any send method can run; shutdown stops it.
        this.executor.start();
        this.statsPersister = new StatsPersister(preferences);
        this.minStatsInterval = minStatsInterval;
    }

    @Override
    public void persistVmStatsProperties() {
        StatisticsMessage message = new StatisticsMessage(MessageType.Stats,
                licenceInfoProvider.getLicenceInfo(),
                userMetadata,
                jRebelMetadata,
                stats) {
        };
        // Stores the current VM stats properties so that a later stats message sent by the IDE can
        // merge them in through statsPersister.load().
        statsPersister.store(message.getProperties());
    }

    @Override
    public void sendActivationMessage(Licensing.SDKLicenseInfo info,
                                      MessagingErrorCallback registerErrorCallback,
                                      MessagingErrorCallback activateErrorCallback) {
        // Runs synchronously on the caller's thread and skips the filters; send has already run
        // the register error callback before rethrowing, so swallowing the IOException here loses
        // no report.
        try {
            send(new RegisterMessage(info, userMetadata, jRebelMetadata), browserController,
                    Collections.EMPTY_LIST, Collections.singletonList(registerErrorCallback));
        } catch (IOException ignored) {
        }
        try {
            // Goes through the filters on the main backend, also synchronously; it runs whether or
            // not registration failed.
            filterAndSend(new ActivateMessage(info, userMetadata, jRebelMetadata, preferences, stats),
                    segmentIOBackend, Collections.EMPTY_LIST, Collections.singletonList(activateErrorCallback));
        } catch (IOException ignored) {
            // Silently ignored
        }
    }

    @Override
    public void sendReloadMessage() {
        long now = System.currentTimeMillis();
        if (now < nextReloadEventAllowedAt) {
            return;
        }
        // Example: a call accepted at t=1000 sets the next allowed time to 6000, so a call at 5999
        // is dropped and one at 6000 is sent.
        nextReloadEventAllowedAt = now + MIN_RELOAD_INTERVAL;

        sendAsync(new MessageBuilder() {
            @Override
            public ReportMessage build() {
                return new ReloadMessage(licenceInfoProvider.getLicenceInfo(),
                        preferences,
                        userMetadata,
                        jRebelMetadata,
                        stats);
            }
        });
    }

    @Override
    public void sendConfiguredMessage(final boolean isDirectoryMonitored) {
        sendAsync(new MessageBuilder() {
            @Override
            public ReportMessage build() {
                // getFirstTime runs inside build, on the executor thread, so the first configured
                // message to be built records its time in preferences.
                return new ConfiguredMessage(
                        licenceInfoProvider.getLicenceInfo(),
                        getFirstTime(CONFIGURED_FIRST_TIME),
                        isDirectoryMonitored,
                        userMetadata,
                        jRebelMetadata,
                        stats);
            }
        });
    }

    @Override
    public void sendStartupMessage() {
        if (startupMessageSent) {
            return;
        }
        // The flag is set before the message is queued, so a failed or filtered send is not
        // retried in this class load.
        startupMessageSent = true;
        // Example: a stored count of "4" gives 5; a non-numeric stored value throws
        // NumberFormatException here, after the flag is already set.
        final long count = 1
                + Long.valueOf(preferences.get(STARTUP_COUNT_KEY, "0"));

        sendAsync(new MessageBuilder() {
            @Override
            public ReportMessage build() {
                return new StartupMessage(
                        licenceInfoProvider.getLicenceInfo(),
                        getFirstTime(STARTUP_FIRST_TIME),
                        count,
                        userMetadata,
                        jRebelMetadata,
                        stats);
            }
        }, Collections.singletonList((MessagingCallback) new MessagingCallback() {
            public void callback(ReportMessage message) {
                // The count is saved only after a successful send, so a failed or discarded
                // message leaves the stored count unchanged.
                preferences.put(STARTUP_COUNT_KEY, String.valueOf(count));
            }
        }));
    }

    @Override
    public void sendStatsMessage() {
        sendStatsMessage(false, Collections.<String, Object>emptyMap());
    }

    @Override
    public void sendStatsMessage(boolean sentByIde, Map<String, ?> additionalProperties, MessagingCallback... callbacks) {
        long now = System.currentTimeMillis();
        if (now < nextStatsCheckAllowedAt) {
            return;
        }
        // The throttle moves forward before any work, so a call that finds no days still blocks
        // further checks for minStatsInterval.
        nextStatsCheckAllowedAt = now + minStatsInterval;
        final String lastDate = IS_TESTING_METRICS ? null : preferences.get(LAST_STATS_DATE_KEY);
        long untilTimestamp = getStatsUntilTimestamp(sentByIde);
        LinkedList<StatsMessageBuilder> messages = createStatsMessages(lastDate, untilTimestamp);

        // No days after the last sent date means nothing is queued.
        if (messages.isEmpty()) {
            return;
        }

        // Without a previous date the range starts at the epoch; only the latest day is sent.
        // Example: three days found, so only the third is queued.
        if (lastDate == null && messages.size() > 1) {
            //take last message
            StatsMessageBuilder builder = messages.getLast();
            messages.clear();
            messages.add(builder);
        }

        // Each day becomes its own queued task, and its success callback records that day's date,
        // so the next check starts after it.
        for (final StatsMessageBuilder builder : messages) {
            MessagingCallback callback = new MessagingCallback() {
                @Override
                public void callback(ReportMessage message) {
                    if (!IS_TESTING_METRICS) {
                        // Only reached after a successful send; a message discarded by a filter
                        // leaves the date where it was.
                        preferences.put(LAST_STATS_DATE_KEY, builder.getDaily().getDate());
                    }
                    DebuggerUtil.notifyStatsSentSuccessfully(preferences);
                    RemoteStatsUtil.notifyStatsSentSuccessfully(preferences);
                    SpringStatsListener.notifyStatsSentSuccessfully(preferences);
                    JVMLanguageStatsListener.notifyStatsSentSuccessfully(preferences);
                }
            };
            // Caller callbacks come before the date-recording callback and after the global
            // success callbacks that send runs first.
            List<MessagingCallback> messagingCallbacks = new ArrayList<MessagingCallback>();
            messagingCallbacks.addAll(Arrays.asList(callbacks));
            messagingCallbacks.add(callback);

            final Map<String, Object> storedAndAdditionalProps = new HashMap<String, Object>();
            if (sentByIde) {
                storedAndAdditionalProps.putAll(statsPersister.load());
            }
            // Additional properties are added last, so they override stored VM stats that share a
            // key.
            storedAndAdditionalProps.putAll(additionalProperties);

            sendAsync(new MessageBuilder() {
                @Override
                public ReportMessage build() {
                    return builder.setSendByIde(sentByIde)
                            .setAdditionalProperties(storedAndAdditionalProps)
                            .build();
                }
            }, messagingCallbacks);
        }
    }

    private long getStatsUntilTimestamp(boolean sentByIde) {
        // When not sent by the IDE and "send-stats-from-ide" is set, the range ends 24 hours
        // earlier: now T gives T - 86,400,000 ms.
        return !sentByIde && preferences.get("send-stats-from-ide") != null ? System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1) : System.currentTimeMillis();
    }

    private LinkedList<StatsMessageBuilder> createStatsMessages(String firstDate, long untilDate) {
        List<MetricsStatistics.Daily> dailies = stats.getDailyStatistics(dayAfter(firstDate), new java.util.Date(untilDate));
        LinkedList<StatsMessageBuilder> builders = new LinkedList<StatsMessageBuilder>();

        if (dailies.isEmpty()) {
            return builders;
        }
        // The containers and startup count are read once and shared by every day's builder.
        String[][] usedContainers = stats.getUsedContainers();
        // This is the count saved by the last successful startup send, not the count of the
        // current run.
        long startupCount = Long.valueOf(preferences.get(STARTUP_COUNT_KEY, "0"));

        for (MetricsStatistics.Daily daily : dailies) {
            StatsMessageBuilder builder = new StatsMessageBuilder()
                    .setLicenseInfo(licenceInfoProvider.getLicenceInfo())
                    .setDaily(daily)
                    .setUsedContainers(usedContainers)
                    .setUserMetadata(userMetadata)
                    .setJRebelMetadata(jRebelMetadata)
                    .setPreferences(preferences)
                    .setStats(stats)
                    .setDailies(dailies)
                    .setStartupCount(startupCount);
            builders.add(builder);
        }
        return builders;
    }

    /**
     * The start of the day after the given "yyyy-MM-dd" date (the last day sent), or the epoch when
     * none was sent.
     */
    private static java.util.Date dayAfter(String date) {
        if (date == null) {
            // With no date, or one that fails to parse, the epoch is used, so every stored day is
            // requested.
            return new java.util.Date(0);
        }
        try {
            // The date is parsed in the default time zone; midnight of that day plus 86,400,000 ms
            // gives the start of the next day.
            return new java.util.Date(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(date).getTime() + TimeUnit.DAYS.toMillis(1));
        } catch (java.text.ParseException e) {
            return new java.util.Date(0);
        }
    }

    @Override
    public ReportMessage createStatsMessage() {
        return createStatsMessage(System.currentTimeMillis());
    }

    public ReportMessage createStatsMessage(long untilDate) {
        // Unlike sendStatsMessage, this ignores the testing flag, the throttle and the IDE cutoff,
        // and only builds a message without sending it: the latest day's message, or a plain
        // statistics message when there are no days.
        String fromDate = preferences.get(LAST_STATS_DATE_KEY);
        LinkedList<StatsMessageBuilder> builders = createStatsMessages(fromDate, untilDate);
        if (!builders.isEmpty()) {
            return builders.getLast().build();
        }
        return new StatisticsMessage(MessageType.Stats,
                licenceInfoProvider.getLicenceInfo(),
                userMetadata,
                jRebelMetadata,
                stats) {
        };
    }

    @Override
    public void sendMulticastMessage() {
        sendAsync(new MessageBuilder() {
            @Override
            public ReportMessage build() {
                return new MulticastMessage(
                        licenceInfoProvider.getLicenceInfo(),
                        userMetadata,
                        jRebelMetadata,
                        stats);
            }
        });
    }

    @Override
    public void sendMessage(final MessageBuilder messageBuilder) {
        sendAsync(new MessageBuilder() {
            @Override
            public ReportMessage build() {
                return messageBuilder.build(licenceInfoProvider.getLicenceInfo(), userMetadata, jRebelMetadata);
            }
        });
    }

    private void sendAsync(MessageBuilder messageBuilder) {
        // Null callbacks are allowed; send checks for null before looping.
        sendAsync(messageBuilder, null);
    }

    private void sendAsync(final MessageBuilder messageBuilder, Collection<MessagingCallback> callbacks) {
        sendAsync(messageBuilder, callbacks, null);
    }

    private void sendAsync(final MessageBuilder messageBuilder, final Collection<MessagingCallback> callbacks,
                           final Collection<MessagingErrorCallback> errorCallbacks) {
        // The message is built when the task runs, so licence info and first-seen times are read
        // then. Error callbacks have already run inside send; the IOException is rethrown
        // unchecked out of run.
        executor.add(new Runnable() {
            public void run() {
                try {
                    filterAndSend(messageBuilder.build(), segmentIOBackend, callbacks, errorCallbacks);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }, messageDelay);
    }

    // Drops the message if any filter discards it, otherwise sends it
    private void filterAndSend(ReportMessage message, MessageBackend backend, Collection<MessagingCallback> callbacks,
                               Collection<MessagingErrorCallback> errorCallbacks) throws IOException {
        // Filters are checked in list order and the first one that discards ends the call; no
        // callbacks of either kind run for a discarded message.
        for (MetricsFilter filter : filters) {
            if (filter.shouldDiscardMessage(message, preferences)) {
                return;
            }
        }
        send(message, backend, callbacks, errorCallbacks);
    }

    private void send(ReportMessage message, MessageBackend backend, Collection<MessagingCallback> callbacks,
                      Collection<MessagingErrorCallback> errorCallbacks) throws IOException {
        try {
            // An exception thrown by a success callback is also caught below and triggers the
            // error callbacks.
            backend.sendMessage(message);
            for (MessagingCallback successCallback : globalSuccessCallbacks) successCallback.callback(message);
            if (callbacks != null) {
                for (MessagingCallback callback : callbacks) callback.callback(message);
            }
        } catch (Exception e) {
            for (MessagingErrorCallback globalErrorCallback : globalErrorCallbacks)
                globalErrorCallback.callback(message, e);
            if (errorCallbacks != null) {
                for (MessagingErrorCallback errorCallback : errorCallbacks) errorCallback.callback(message, e);
            }
            // Only an IOException propagates; any other exception stops after the error callbacks.
            if(e instanceof IOException)
                throw (IOException)e;
        }
    }

    @Override
    public void sendConnectivityMessage(final boolean isOffline) {
        sendAsync(new MessageBuilder() {
            @Override
            public ReportMessage build() {
                return new ConnectivityMessage(licenceInfoProvider.getLicenceInfo(), isOffline, userMetadata,
                        jRebelMetadata, stats);
            }
        });
    }

    /**
     * The first call stores the current time in milliseconds and later calls return that stored
     * value; a non-numeric stored value throws NumberFormatException.
     */
    private long getFirstTime(String key) {
        String first = preferences.get(key);
        long time;
        if (first == null) {
            time = System.currentTimeMillis();
            preferences.put(key, Long.toString(time));
        } else {
            time = Long.valueOf(first);
        }
        return time;
    }

    @Override
    public void shutdown() {
        executor.stop();
    }
}
