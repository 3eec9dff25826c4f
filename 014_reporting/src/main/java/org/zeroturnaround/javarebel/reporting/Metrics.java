/*
 * Declares the reporting operations that send JRebel metric messages of several kinds, together
 * with the string keys that name individual metric values. The keys are grouped by a dotted prefix
 * such as ide, nps, ide-support, rebel-xml, paas or reporting. Every send method returns nothing,
 * so callbacks are the only results the signatures let a caller observe, and only some overloads
 * accept them. createStatsMessage is the one method that returns a ReportMessage.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

/**
 * Interface for metrics sending internally in JRebel
 */
public interface Metrics {

	/**
	 * The string value, not the constant name, is the metric key, so two constants sharing a value
	 * would name the same metric.
	 */
	public static final String IDE_COUNT_PROJECTS_WITH_JREBEL_ENABLED = "ide.projects-with-jrebel";
	public static final String IDE_COUNT_JAVA_PROJECTS = "ide.java-projects";

	public static final String IDE_COUNT_JAVA_SERVERS = "ide.java-servers";

	/**
	 * The nps keys cover how often it was shown, when it was submitted, its score and whether the
	 * notification was shown.
	 */
	public static final String NPS_SHOWING_COUNT = "nps.showing-count";

	public static final String NPS_TIME_SUBMITTED = "nps.time-submitted";

	public static final String NPS_SCORE = "nps.score";

	public static final String NPS_NOTIFICATION_SHOWN = "nps.notification.shown";

	/**
	 * The six ide-support keys share one prefix; the zip size key holds its value in kilobytes, as
	 * its string states.
	 */
	public static final String IDE_SUPPORT_SEND_TIME = "ide-support.send-time";
	public static final String IDE_SUPPORT_SEND_RESULT = "ide-support.send-result";
	public static final String IDE_SUPPORT_SEND_SUCCESSFUL = "ide-support.send-successful";
	public static final String IDE_SUPPORT_ISSUE = "ide-support.issue";
	public static final String IDE_SUPPORT_ZIP_SIZE_KB = "ide-support.zip-size-kb";
	public static final String IDE_SUPPORT_TOTAL_USAGE_COUNT = "ide-support.total-usage-count";

	public static final String REBEL_XML_GENERATED_BY = "rebel-xml.generated-by";

	public static final String REBEL_XML_BUILD_TOOL_VERSION = "rebel-xml.build-tool-version";

	public static final String REBEL_XML_PLUGIN_VERSION = "rebel-xml.plugin-version";

	public static final String IDE_STARTUP_SCENARIO = "ide.startup-scenario";

	public static final String IDE_NOTIFICATIONS_DISABLED = "ide.notifications.disabled";

	public static final String IDE_AGENT_SOURCE = "ide.agent.source";

	public static final String IDE_PROTOCOL_LATEST_MESSAGE_TIMESTAMP = "ide-protocol.latest-message";

	/**
	 * Unlike the keys around it, this key string has no dotted area prefix.
	 */
	public static final String IDE_SENDING_STATS_TIMESTAMP = "send-stats-from-ide";

	public static final String STATS_SENT_BY = "stats.sent-by";

	public static final String IDE_SWITCHED_TO_NIGHTLY = "ide.switched-to-nightly";

	public static final String IDE_AGENT_AUTOSWITCH_TIME = "ide.agent.autoswitch.time";

	public static final String IDE_AGENT_AUTOSWITCH_REASON = "ide.agent.autoswitch.reason";

	public static final String IDE_LS_AUTORENEW_OFFLINE = "ide.ls.autorenew-offline";

	public static final String ZTLM_MIGRATION_TIME = "migration.ztlm-automigrated-at";

	public static final String LS_BULK_STATISTICS = "license-server.bulk-stats";

	public static final String PAAS_CLOUDFOUNDRY = "paas.cloud-foundry";

	public static final String PAAS_OPENSHIFT = "paas.openshift";

	public static final String PAAS_HANACLOUD = "paas.hana-cloud";

	/**
	 * The four reporting keys share one prefix, which keeps the consent values and the
	 * no-reporting flag together.
	 */
	public static final String REPORTING_CONSENT = "reporting.consent";

	public static final String REPORTING_CONSENT_TIME = "reporting.consent-time";

	public static final String REPORTING_CONSENT_TYPE = "reporting.consent-type";

	public static final String REPORTING_NO_REPORTING = "reporting.no-reporting";

	public void persistVmStatsProperties();

	public void sendActivationMessage(Licensing.SDKLicenseInfo sdkLicenseInfo, Map<String, Object> trackingData, MessagingErrorCallback successCallback, MessagingErrorCallback errorCallback);

	public void sendReloadMessage();

	public void sendConfiguredMessage(boolean wasMaven);

	public void sendStartupMessage();

	public void sendStatsMessage();

	/**
	 * This overload takes properties from the caller. Because callbacks is a varargs parameter, a
	 * caller may pass none, and the implementation then receives an empty array.
	 */
	public void sendStatsMessage(boolean fillWithData, Map<String, ?> properties, MessagingCallback... callbacks);

	public void sendTechStackMessage();

	/**
	 * Returns the stats message as a ReportMessage rather than void, so the caller gets the built
	 * message.
	 */
	public ReportMessage createStatsMessage();

	public void sendMulticastMessage();

	public void sendConnectivityMessage(boolean isOnline);

	public void sendMessage(MessageBuilder messageBuilder);

	/**
	 * This overload also takes separate lists of success and error callbacks; the single-builder
	 * form above takes no callbacks.
	 */
	public void sendMessage(MessageBuilder messageBuilder, List<MessagingCallback> callbacks, List<MessagingErrorCallback> errorCallbacks);

	public void shutdown();

}
