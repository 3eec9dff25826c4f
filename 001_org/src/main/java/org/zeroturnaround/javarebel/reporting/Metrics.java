/*
 * Declares what a metrics reporter offers: storing VM statistics, building and sending activation,
 * reload, configuration, startup, stats, multicast and connectivity messages, sending any built
 * message, and shutting down. The string constants are shared key names in dotted form. As
 * interface fields they are implicitly public, static and final, so callers use them without an
 * instance.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

public interface Metrics {
    public static final String IDE_COUNT_PROJECTS_WITH_JREBEL_ENABLED = "ide.projects-with-jrebel";
    public static final String NPS_SHOWING_COUNT = "nps.showing-count";
    public static final String NPS_SHOWING_TIME = "nps.showing-time";
    public static final String NPS_TIME_SUBMITTED = "nps.time-submitted";
    public static final String NPS_SCORE = "nps.score";
    public static final String NPS_NOTIFICATION_SHOWN = "nps.notification.shown";
    public static final String IDE_SUPPORT_SEND_TIME = "ide-support.send-time";
    public static final String IDE_SUPPORT_SEND_RESULT = "ide-support.send-result";
    public static final String IDE_SUPPORT_ISSUE = "ide-support.issue";
    public static final String IDE_SUPPORT_ZIP_SIZE_KB = "ide-support.zip-size-kb";
    public static final String IDE_SUPPORT_TOTAL_USAGE_COUNT = "ide-support.total-usage-count";
    public static final String REBEL_XML_GENERATED_BY = "rebel-xml.generated-by";
    public static final String IDE_STARTUP_SCENARIO = "ide.startup-scenario";
    public static final String IDE_NOTIFICATIONS_DISABLED = "ide.notifications.disabled";
    public static final String IDE_AGENT_SOURCE = "ide.agent.source";
    public static final String IDE_REBEL_XML_CUSTOM_LOCATION = "ide.rebel-xml.custom-location";
    public static final String IDE_PROTOCOL_LATEST_MESSAGE_TIMESTAMP = "ide-protocol.latest-message";
    public static final String IDE_SENDING_STATS_TIMESTAMP = "send-stats-from-ide";
    public static final String STATS_SENT_BY = "stats.sent-by";
    public static final String IDE_SWITCHED_TO_NIGHTLY = "ide.switched-to-nightly";
    public static final String IDE_ECLIPSE_PLUGIN_JR_JEE = "ide.eclipse.plugin.jr-jee";
    public static final String IDE_ECLIPSE_PLUGIN_JR_MAVEN = "ide.eclipse.plugin.jr-maven";
    public static final String IDE_ECLIPSE_PLUGIN_MAVEN = "ide.eclipse.plugin.maven";
    public static final String IDE_ECLIPSE_PLUGIN_GRADLE = "ide.eclipse.plugin.gradle";
    public static final String IDE_ECLIPSE_PLUGIN_ENTERPRISE = "ide.eclipse.plugin.jst";

    /**
     * Stores VM statistics as properties; unlike the send methods, its name describes no message.
     */
    void persistVmStatsProperties();

    /**
     * Takes the licence details plus two callbacks that share the MessagingErrorCallback type.
     */
    void sendActivationMessage(Licensing.SDKLicenseInfo sdkLicenseInfo, MessagingErrorCallback callback, MessagingErrorCallback errorCallback);

    void sendReloadMessage();

    void sendConfiguredMessage(boolean newInstallation);

    void sendStartupMessage();

    void sendStatsMessage();

    /**
     * Callers may pass zero or more extra callbacks. The wildcard lets extraData be a map with any
     * value type.
     */
    void sendStatsMessage(boolean forIde, Map<String, ?> extraData, MessagingCallback... extraCallbacks);

    /**
     * Builds the stats message and returns it to the caller instead of sending it, unlike the send
     * methods.
     */
    ReportMessage createStatsMessage();

    void sendMulticastMessage();

    /**
     * The flag is passed on to the implementation; this interface does not define its effect.
     */
    void sendConnectivityMessage(boolean reportWhenNoMessages);

    /**
     * Sends the message the builder makes, built when it is sent, with this sender's licence and
     * metadata.
     */
    void sendMessage(MessageBuilder messageBuilder);

    void shutdown();
}
