package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

/**
 * The IDE's side of {@link LicenseDataPanel}: its activate button opens the IDE's activation
 * dialog.
 */
public interface LicenseDataPanelController {
  void doOpenActivationDialog();
}
