package org.zeroturnaround.jrebel.ide.common.ui.offline;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * Told by {@link LicServerPanel} of each licensing status it shows, so the panel's host can follow.
 */
public interface WorkOfflineUIDelegate {
  void licensingStatusChanged(LicensingStatus status);
}
