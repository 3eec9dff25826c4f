package org.zeroturnaround.jrebel.ide.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTabbedPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.JRebelTest;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.HeadlessTrialAPI;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.SimpleJRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelButton;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelButtonManager;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOnlineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LicenseChangeTracker;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LiveTrialInfo;
import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;
import org.zeroturnaround.jrebel.ide.common.ui.offline.LicServerPanel;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import standin.licensing.LicenseServerStandIn;
import standin.licensing.TrialRegistrationStandIn;

/**
 * The IDE's start records the plug-in version (the newest only rises), moves a first install to the
 * newer agent, tells the user so once, and without a licence doesn't point to the startup settings.
 * In an IDE's JVM of its own, the watcher reads the agent jar's licensing with no hand-in, the
 * activation dialog opens, and going online wakes the watcher.
 */
public class CommonStartupTest {

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  @Test
  public void startRecordsTheInstallationAndNotifiesOnce() throws Exception {
    System.setProperty("rebel.base", home.getRoot().getPath());
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    prefs.put("rebel.ide.newest.installed.version", "2026.1.0");
    List<String> shown = new CopyOnWriteArrayList<>();
    JRebelClientSettings settings = new JRebelClientSettings() {
      AgentSelection agent = AgentSelection.LEGACY;
      public String getProperty(String key) { return PROPERTY_REBEL_VERSION.equals(key) ? "2025.1.0" : null; }
      public AgentSelection getAgentSelection() { return agent; }
      public void switchJRebelClientToGriffin() { agent = AgentSelection.GRIFFIN; }
    };
    CommonStartup ide = ide(settings, n -> shown.add(n.getMessage().getTitle()));
    ide.criticalStart();
    ide.start();
    ide.start();
    for (Watcher.Listener listener : CommonStartup.getLicenseChangeListeners())
      listener.licenseStatusChanged(new LicensingStatus(null, "You do not have a valid license!"));
    Thread.sleep(500);
    System.clearProperty("rebel.base");

    assertEquals("2025.1.0", prefs.get("rebel.ide.recent.installed.version"));
    assertEquals("2026.1.0", prefs.get("rebel.ide.newest.installed.version"));
    assertNotNull(prefs.get("rebel.first.install.timestamp"));
    assertEquals("true", prefs.get("ide.properties.rebel-stats-reset"));
    assertEquals(JRebelClientSettings.AgentSelection.GRIFFIN, settings.getAgentSelection());
    assertEquals("embedded", prefs.get("ide.agent.source"));
    assertFalse(CommonStartup.shouldSwitchToGriffinAgent());
    assertFalse(Watcher.hasValidLicense());
    assertEquals(Arrays.asList("JRebel agent upgraded", "JRebel support"), shown);
  }

  @Test
  public void watcherReadsTheAgentsLicensingAndGoingOnlineWakesIt() throws Exception {
    File agentJar = JRebelTest.agentJar(home.getRoot());
    File log = new File(home.getRoot(), "ide.log");
    try (LicenseServerStandIn server = new LicenseServerStandIn("SEATS_EXHAUSTED");
         TrialRegistrationStandIn trials = new TrialRegistrationStandIn()) {
      // the IDE's settings file, which the agent jar's licensing is handed
      Files.write(new File(home.getRoot(), "jrebel.properties").toPath(), ("rebel.license_server=" + server.getUrl() + "\n").getBytes());
      Process ide = new ProcessBuilder(JRebelTest.JAVA, "-Drebel.base=" + home.getRoot(),
          "-D" + HeadlessTrialAPI.ONLINE_REGISTRATION_URL + "=" + trials.getUrl(), "-cp", System.getProperty("java.class.path"),
          CommonStartupTest.class.getName(), agentJar.getPath()).redirectErrorStream(true).redirectOutput(log).start();
      try {
        assertTrue(ide.waitFor(120, TimeUnit.SECONDS));
      }
      finally {
        ide.destroyForcibly();
      }
      String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
      System.out.println(out);
      assertTrue(out, out.contains("status: loading=false valid=false"));
      assertTrue(out, out.contains("tab: Team evaluation or commercial license JRebelLicenseActivationPanel"));
      assertTrue(out, out.contains("JRebelTrialOnlineActivationPanel"));
      // read at once after going online, not within the hour
      assertTrue(out, out.contains("after goOnline: loading=false valid=false"));
      assertTrue(out, out.contains("offline seat: No free seats available on the License Server."));
      assertTrue(out, out.contains("offline days kept: 7"));
      assertTrue(server.requests.toString(), server.requests.size() >= 5);
    }
  }

  /**
   * The IDE in a JVM of its own: its start with settings that select the agent jar given, and no
   * licensing handed to the watcher.
   */
  public static void main(String[] args) throws Exception {
    JRebelClientSettings settings = new JRebelClientSettings() {
      public String getProperty(String key) { return PROPERTY_REBEL_VERSION.equals(key) ? "2025.1.0" : null; }
      public AgentSelection getAgentSelection() { return AgentSelection.EXTERNAL; }
      public String getExternalAgentPath() { return args[0]; }
    };
    ide(settings, n -> {}).start();
    System.out.println("status: " + awaitRealStatus());

    JRebelActivationDialog.Controller controller = new JRebelActivationDialog.Controller() {
      public void onButtonActivateLicenseFile_async(JRebelLicenseActivationPanel panel, File file) {}
      public void onButtonActivateLicense_async(JRebelLicenseActivationPanel panel, String url) {}
      public void onButtonStartTrial_async(JRebelTrialOnlineActivationPanel panel, TrialRegistrationFormData data) {}
      public void onCloseClick() {}
      public void configureCloseButtonForValidLicense(ActivationPanelButton button, LicenseChangeTracker tracker) {}
    };
    JTabbedPane tabs = new JTabbedPane();
    if (GraphicsEnvironment.isHeadless()) {
      // the tabs as the dialog builds them
      new TabsController(tabs, new ActivationPanelButtonManager(), controller, Watcher.getLastLicensingStatus(), LiveTrialInfo.createTrialInfo(), null);
    }
    else {
      JRebelActivationDialog dialog = new JRebelActivationDialog(null, controller);
      dialog.setModal(false);
      dialog.showDialog();
      tabs = (JTabbedPane) dialog.getContentPane().getComponent(0);
    }
    for (int i = 0; i < tabs.getTabCount(); i++)
      System.out.println("tab: " + tabs.getTitleAt(i) + " " + tabs.getComponentAt(i).getClass().getSimpleName());

    Watcher.gotSomeLicensingStatus(LicensingStatus.createInitialLoadingStatus());
    Watcher.getLicensing().goOnline();
    System.out.println("after goOnline: " + awaitRealStatus());
    try {
      Watcher.getLicensing().goOffline(7);
    }
    catch (ActivationException e) {
      System.out.println("offline seat: " + e.getFaultString());
    }
    // the offline seat panel's "Work offline" goes to the same licensing; the days chosen are kept
    LicServerPanel offline = new LicServerPanel(null);
    for (Component c : offline.getComponents())
      if (c instanceof JButton && "Work offline".equals(((JButton) c).getText()))
        ((JButton) c).doClick();
    System.out.println("offline days kept: " + new JRebelConfiguration(JRebelConfiguration.getDefault().getConfigurationFile()).offlineLeaseDuration().getValue());
    System.exit(0);
  }

  /** The IDE's start: its adapter with these settings, no storage or modules, this renderer. */
  private static CommonStartup ide(JRebelClientSettings settings, UserNotificationRenderer renderer) {
    return new CommonStartup() {
      protected void initJRebelClientAdapter() {
        new SimpleJRebelClientAdapter() {{ instance = this; }
          public JRebelClientSettings getClientSettings() { return settings; }
        };
      }
      protected IdeInstance createAndGetIdeInstance() {
        return new IdeInstance() {
          public IdeStorage storage() { return null; }
          public List<IdeModule> getModules() { return Collections.emptyList(); }
        };
      }
      protected UserNotificationRenderer getUserNotificationRenderer() { return renderer; }
      protected void initJvmCache() {}
      protected void startNewVersionCheck() {}
    };
  }

  private static String awaitRealStatus() throws InterruptedException {
    for (int i = 0; i < 600 && Watcher.getLastLicensingStatus().isLoading(); i++)
      Thread.sleep(100);
    LicensingStatus status = Watcher.getLastLicensingStatus();
    return "loading=" + status.isLoading() + " valid=" + status.isValid() + " " + status.error;
  }
}
