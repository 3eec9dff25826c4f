/*
 * Declares the reporting operations, one send method per message kind: activation, reload,
 * configuration, startup, daily stats, multicast, cloud-remote stats and connectivity.
 * createStatsMessage returns a stats message to the caller instead of sending it.
 */
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;

public interface Metrics {

  /**
   * Activation takes two error callbacks: one for the registration message and one for the
   * activation message.
   */
  void sendActivationMessage(Licensing.SDKLicenseInfo licence, MessagingErrorCallback registerErrorCallback, MessagingErrorCallback activateErrorCallback);

  void sendReloadMessage(SDKLicenceInfoProvider licenseInfoProvider);

  void sendConfiguredMessage(SDKLicenceInfoProvider licenseInfoProvider, boolean isDirectoryMonitored);

  void sendStartupMessage(SDKLicenceInfoProvider licenseInfoProvider);

  void sendStatsMessage(SDKLicenceInfoProvider licenseInfoProvider);

  public ReportMessage createStatsMessage(SDKLicenceInfoProvider licenseInfoProvider);

  void sendMulticastMessage(SDKLicenceInfoProvider licenseInfoProvider);

  void sendCloudRemoteStatsMessage(CloudRemoteStatsMessage message, MessagingCallback messagingCallback);

  void sendConnectivityMessage(SDKLicenceInfoProvider licenseInfoProvider, boolean isOffline);

}
