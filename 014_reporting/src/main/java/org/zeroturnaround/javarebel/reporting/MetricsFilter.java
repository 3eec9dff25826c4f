/*
 * Defines a test that returns true when a report message should be dropped, given the message and
 * the user's preferences, plus three shared instances. FILTER_REMOTE drops messages whose license
 * source is remoting, PII_CONSENT_FILTER drops Nps and IdeSupport messages without consent, and
 * HAS_BEEN_ACTIVATED keeps messages with a valid license.
 */
package org.zeroturnaround.javarebel.reporting;

import com.talnolio.javarebel.conf.RebelConf;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.util.MetricsConsentUtil;

public interface MetricsFilter {

	public static MetricsFilter FILTER_REMOTE = new MetricsFilter() {
		@Override
		public boolean shouldDiscardMessage(ReportMessage msg, Preferences prefs) {
			Licensing.SDKLicenseInfo license = msg.getLicenseInfo();
			if (license != null && license.isLicenseSourceRemoting()) {
				return true;
			}
			return false;
		}
	};

	public static MetricsFilter PII_CONSENT_FILTER = new MetricsFilter() {

		@Override
		public boolean shouldDiscardMessage(ReportMessage msg, Preferences preferences) {
			switch (msg.getType()) {
			case Nps:
			case IdeSupport:
				return !MetricsConsentUtil.hasGivenConsent(preferences);
			default:
				return false;
			}
		}
	};

	public static MetricsFilter HAS_BEEN_ACTIVATED = new MetricsFilter() {
		@Override
		public boolean shouldDiscardMessage(ReportMessage msg, Preferences prefs) {
			if (msg.getLicenseInfo() != null && msg.getLicenseInfo().isValid()) {
				return false;
			}
			// With no valid license, the message is kept only when some licensing property is set
			// in RebelConf.
			return !RebelConf.hasAnyLicensingProperty();
		}
	};

	public boolean shouldDiscardMessage(ReportMessage msg, Preferences prefs);

}
