package org.zeroturnaround.jrebel.ide.common.ui.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.agent.RebelHome;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

import standin.licensing.LicenseServerStandIn;

/**
 * The activation dialog's license tab hands a license file and a license server URL to the IDE's
 * controller, which activates through the licensing; the licensing refuses both (a file that is
 * no signed license, a license server with no free seat) and the tab shows why, with its form
 * enabled again. The panel is made, not shown, so this runs without a display.
 */
public class JRebelLicenseActivationPanelTest {

  @ClassRule
  public static RebelHome tmp = new RebelHome();

  @After
  public void clear() {
    System.clearProperty("rebel.license_server");
  }

  @Test
  public void licenseFileAndServerRefusedAsTheLicensingRefuses() throws Exception {
    File file = tmp.newFile("jrebel.lic");
    Files.write(file.toPath(), "license=bm90IGEgbGljZW5zZQ==\nsignature=\n".getBytes());
    ActivationPanelButtonManager buttons = new ActivationPanelButtonManager();
    JRebelLicenseActivationPanel.Controller controller = new JRebelLicenseActivationPanel.Controller() {
      public void onButtonActivateLicenseFile_async(JRebelLicenseActivationPanel panel, File licenseFile) {
        refused(panel, () -> LicensingFactory.getInstance().activateFromFile(licenseFile));
      }
      public void onButtonActivateLicense_async(JRebelLicenseActivationPanel panel, String url) {
        System.setProperty("rebel.license_server", url);
        LicensingFactory.getInstance().setProxyProvider(null); // a client for the URL set now
        refused(panel, () -> LicensingFactory.getInstance().reserveSeat());
      }
    };
    JRebelLicenseActivationPanel panel = new JRebelLicenseActivationPanel(controller, LicensingStatus.createInitialLoadingStatus(), buttons);
    panel.onPanelDisplayed();
    assertFalse(buttons.primaryButton.isEnabled());

    panel.textFieldLicenseFile.setText(file.getPath());
    assertTrue(panel.radioLicenseFile.isSelected() && buttons.primaryButton.isEnabled());
    buttons.primaryButton.doClick();
    assertTrue(panel.getMessageLabel().getText(), panel.getMessageLabel().getText().contains("Invalid license."));

    try (LicenseServerStandIn server = new LicenseServerStandIn("SEATS_EXHAUSTED")) {
      panel.textFieldLicenseServer.setText(server.getUrl());
      buttons.primaryButton.doClick();
      assertTrue(server.requests.contains("POST /group/jrebel/leases"));
    }
    assertTrue(panel.getMessageLabel().getText(), panel.getMessageLabel().getText().contains("No free seats available on the License Server."));
    assertTrue(panel.textFieldLicenseServer.isEnabled());
  }

  interface Activation {
    void run() throws ActivationException;
  }

  /** As the dialog shows the outcome of an activation: the status's error on the current tab. */
  static void refused(JRebelLicenseActivationPanel panel, Activation activation) {
    try {
      activation.run();
      throw new AssertionError("the licensing accepted it");
    }
    catch (ActivationException e) {
      LicensingStatus status = new LicensingStatus(e);
      assertFalse(status.isValid());
      panel.showMessage(new ActivationPanelMessage(status));
      assertEquals(ActivationPanelMessage.Type.ERROR, new ActivationPanelMessage(status).getType());
    }
  }
}
