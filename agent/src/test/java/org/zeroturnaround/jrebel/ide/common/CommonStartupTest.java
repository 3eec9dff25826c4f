package org.zeroturnaround.jrebel.ide.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.SimpleJRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

/**
 * The IDE's start records the plug-in version (the newest only rises), moves a first install to the
 * newer agent, tells the user so once, and without a licence doesn't point to the startup settings.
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
    CommonStartup ide = new CommonStartup() {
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
      protected UserNotificationRenderer getUserNotificationRenderer() { return n -> shown.add(n.getMessage().getTitle()); }
      protected void initJvmCache() {}
      protected void startNewVersionCheck() {}
    };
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
}
