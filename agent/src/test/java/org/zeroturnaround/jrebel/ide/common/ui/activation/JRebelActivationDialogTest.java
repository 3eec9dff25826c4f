package org.zeroturnaround.jrebel.ide.common.ui.activation;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.agent.RebelHome;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingSameProcess;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

import standin.licensing.LicenseServerStandIn;

/**
 * The activation dialog over the agent's licensing in this JVM: with no license it offers the
 * license and the trial tab; a license file and a license server are refused as the licensing
 * refuses them, on the tab. Under a display (xvfb-run) the real dialog opens; without one, its tabs
 * are built by its TabsController as the dialog builds them. (The watcher's own licensing, which
 * the offline seat panel uses, runs the agent jar: CommonStartupTest.)
 */
public class JRebelActivationDialogTest {

  @ClassRule
  public static RebelHome tmp = new RebelHome();

  private static final String NO_SEATS = "No free seats available on the License Server.";

  @After
  public void clear() {
    System.clearProperty("rebel.license_server");
    Watcher.gotSomeLicensingStatus(LicensingStatus.createInitialLoadingStatus());
  }

  @Test
  public void licenseFileAndLicenseServerRefused() throws Exception {
    File agent = new File(LicensingFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    JRebelLicensing licensing = new JRebelLicensingSameProcess(JRebelConfiguration.getDefault(), agent, getClass().getClassLoader(), "test");
    Watcher.gotSomeLicensingStatus(licensing.getLicensingStatus()); // as the Watcher's refresh does
    JRebelLicensingCLI.resetStaticCaches(); // the trial registration service is asked again (surefire points it at a closed port)

    // the IDE's controller; an activation's outcome goes back to the dialog
    AtomicReference<Consumer<LicensingStatus>> dialog = new AtomicReference<>();
    JRebelLicensing.ActivationFinishedListener outcome = status -> dialog.get().accept(status);
    JRebelLicensing.addActivationFinishedListener(outcome);
    JRebelActivationDialog.Controller controller = new JRebelActivationDialog.Controller() {
      public void onButtonActivateLicenseFile_async(JRebelLicenseActivationPanel panel, File file) {
        assertTrue(licensing.activateLicenseFile(file).isLeft());
      }
      public void onButtonActivateLicense_async(JRebelLicenseActivationPanel panel, String url) {
        System.setProperty("rebel.license_server", url);
        LicensingFactory.getInstance().setProxyProvider(null); // a client for the URL set now
        try {
          LicensingFactory.getInstance().reserveSeat();
          fail();
        }
        catch (ActivationException e) {
          dialog.get().accept(new LicensingStatus(e));
        }
      }
      public void onButtonStartTrial_async(JRebelTrialOnlineActivationPanel panel, TrialRegistrationFormData data) {
        fail();
      }
      public void onCloseClick() {
      }
      public void configureCloseButtonForValidLicense(ActivationPanelButton button, LicenseChangeTracker tracker) {
        fail();
      }
    };
    JTabbedPane tabs = new JTabbedPane();
    JRebelActivationDialog window = null;
    if (GraphicsEnvironment.isHeadless()) {
      TabsController c = new TabsController(tabs, new ActivationPanelButtonManager(), controller, Watcher.getLastLicensingStatus(), LiveTrialInfo.createTrialInfo(), null);
      dialog.set(c::setActivationLicenseStatus);
    } else {
      window = new JRebelActivationDialog(null, controller);
      window.setModal(false);
      window.showDialog();
      tabs = window.tabbedPanel;
      dialog.set(window::setLicensingStatus);
    }
    File file = tmp.newFile("jrebel.lic");
    Files.write(file.toPath(), "license=bm90IGEgbGljZW5zZQ==\nsignature=\n".getBytes());
    try (LicenseServerStandIn server = new LicenseServerStandIn("SEATS_EXHAUSTED")) {
      JTabbedPane t = tabs;
      onEdt(() -> {
        assertEquals("Team evaluation or commercial license", t.getTitleAt(0));
        JRebelLicenseActivationPanel panel = (JRebelLicenseActivationPanel) t.getComponentAt(0);
        panel.textFieldLicenseFile.setText(file.getPath());
        panel.buttonManager.primaryButton.doClick();
        assertTrue(panel.getMessageLabel().getText().contains("Invalid license."));
        panel.textFieldLicenseServer.setText(server.getUrl());
        panel.buttonManager.primaryButton.doClick();
        assertTrue(panel.getMessageLabel().getText().contains(NO_SEATS));
        assertTrue(panel.textFieldLicenseServer.isEnabled());
        // the trial registration service can't be reached: its web page is offered
        t.setSelectedIndex(1);
        assertTrue(t.getComponentAt(1) instanceof JRebelTrialOfflineActivationPanel);
        assertEquals("Register", panel.buttonManager.primaryButton.getText());
      });
      assertTrue(server.requests.contains("POST /group/jrebel/leases"));
    }
    finally {
      JRebelLicensing.removeActivationFinishedListener(outcome);
      if (window != null)
        window.dispose();
    }
    System.clearProperty("rebel.license_server");
    assertFalse(licensing.getLicensingStatus().isValid());
  }

  private static void onEdt(Runnable r) throws Exception {
    try {
      SwingUtilities.invokeAndWait(r);
    }
    catch (InvocationTargetException e) {
      if (e.getCause() instanceof Exception)
        throw (Exception) e.getCause();
      throw (Error) e.getCause();
    }
  }
}
