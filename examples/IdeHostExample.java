import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.spi.SimpleJRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSController;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSFolderObserver;
import org.zeroturnaround.jrebel.ide.common.fsobserver.NioFSFolderObserver;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationServer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelButtonManager;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

/**
 * The IDE's part, as an IDE plug-in plays it with the IDE-side library: it hands in its adapter,
 * its storage and its notification renderer (the steps of CommonStartup.criticalStart/start, done
 * here by hand while CommonStartup waits for classes no part holds yet), starts the notification
 * server that the agent of a launched application posts to, watches a folder, and shows the
 * activation dialog's license tab. The "agent" posts one notification from this same JVM. With a
 * display (e.g. xvfb-run) the tab is shown, captured to the file given as argument (default
 * ide-license-tab.png), and a license file that is no signed license is refused in it.
 */
public class IdeHostExample {

  public static void main(String[] args) throws Exception {
    // the IDE's parts: adapter, storage, renderer
    SimpleJRebelClientAdapter.init();
    Map<String, String> settings = new HashMap<>();
    IdeInstance.setInstance(new IdeInstance() {
      final IdeStorage storage = new IdeStorage() {
        public String getString(String key) { return settings.get(key); }
        public void setString(String key, String value) { settings.put(key, value); }
      };
      public IdeStorage storage() { return storage; }
      public List<IdeModule> getModules() { return Collections.emptyList(); }
    });
    Watcher.init();
    CountDownLatch shown = new CountDownLatch(1);
    UserNotificationRenderer renderer = n -> {
      System.out.println("[IDE notification] " + n.getLevel() + " " + n.getMessage().getTitle() + ": " + n.getMessage().getBody());
      shown.countDown();
    };
    UserNotifications.getInstance().addUserNotificationRenderer(renderer);

    // the notification server (port 17434 unless taken) and one notification from the agent's side
    NotificationServer server = NotificationServer.getInstance();
    server.start();
    while (server.getNotificationUrl() == null) {
      Thread.sleep(20);
    }
    System.out.println("Notification server: " + server.getNotificationUrl());
    // the IDE passes this to the application it launches (-Drebel.notification.url=...)
    System.setProperty(IDENotificationsFactory.NOTIFICATION_URL, server.getNotificationUrl());
    IDENotificationsFactory.getInstance().notify("Classes reloaded", "com.example.HelloController",
        IDENotificationLevel.INFO, IDENotificationType.RELOAD_CALLBACK);
    shown.await(10, TimeUnit.SECONDS);

    // the file-system observer on a project's output folder
    File classes = Files.createTempDirectory("classes").toFile();
    FSFolderObserver observer = FSFolderObserver.makeForFirstFoundClass(new FSController() {
      public boolean isDebugMode() { return false; }
      public boolean isFolderIgnorable(FSFolderObserver o, File folder) { return false; }
    }, new File[] { classes }, true, NioFSFolderObserver.class.getName());
    CountDownLatch changed = new CountDownLatch(1);
    observer.addFSEventListener((o, file, event) -> { System.out.println("[FS] " + event + " " + file); changed.countDown(); });
    Files.write(new File(classes, "Hello.class").toPath(), new byte[] { 1 });
    changed.await(10, TimeUnit.SECONDS);
    observer.dispose();

    if (!GraphicsEnvironment.isHeadless()) {
      showLicenseTab(new File(args.length > 0 ? args[0] : "ide-license-tab.png"));
    }
    server.stop();
    System.exit(0);
  }

  /** The license tab in a dialog as JRebelActivationDialog lays it out: tabs above the button row. */
  static void showLicenseTab(File screenshot) throws Exception {
    File notALicense = File.createTempFile("jrebel", ".lic");
    JDialog[] dialog = new JDialog[1];
    JRebelLicenseActivationPanel[] tab = new JRebelLicenseActivationPanel[1];
    SwingUtilities.invokeAndWait(() -> {
      ActivationPanelButtonManager buttons = new ActivationPanelButtonManager();
      tab[0] = new JRebelLicenseActivationPanel(new JRebelLicenseActivationPanel.Controller() {
        public void onButtonActivateLicense_async(JRebelLicenseActivationPanel panel, String url) {
          System.setProperty("rebel.license_server", url);
          activate(panel, () -> LicensingFactory.getInstance().reserveSeat());
        }
        public void onButtonActivateLicenseFile_async(JRebelLicenseActivationPanel panel, File file) {
          activate(panel, () -> LicensingFactory.getInstance().activateFromFile(file));
        }
      }, Watcher.getLastLicensingStatus(), buttons);
      JTabbedPane tabs = new JTabbedPane();
      tabs.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
      tabs.addTab("Team evaluation or commercial license", tab[0]);
      JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      row.add(buttons.secondaryButton);
      row.add(buttons.closeButton);
      row.add(buttons.primaryButton);
      dialog[0] = new JDialog((Frame) null, "Activate JRebel");
      dialog[0].add(tabs, BorderLayout.CENTER);
      dialog[0].add(row, BorderLayout.SOUTH);
      tab[0].onPanelDisplayed();
      tab[0].showMessage(new ActivationPanelMessage("Enter a team URL or choose a license file.", ActivationPanelMessage.Type.INFO));
      dialog[0].pack();
      dialog[0].setLocationRelativeTo(null);
      dialog[0].setVisible(true);
    });
    Thread.sleep(1000);
    // a license file that is no signed license: the licensing refuses it, the tab says why
    SwingUtilities.invokeAndWait(() -> ((JTextField) findByName(tab[0], "jrebel.activation.license.file")).setText(notALicense.getPath()));
    SwingUtilities.invokeAndWait(() -> ((JButton) ((JPanel) dialog[0].getContentPane().getComponent(1)).getComponent(2)).doClick());
    Thread.sleep(500);
    ImageIO.write(new Robot().createScreenCapture(dialog[0].getBounds()), "png", screenshot);
    System.out.println("License tab captured to " + screenshot);
    SwingUtilities.invokeAndWait(dialog[0]::dispose);
  }

  interface Activation {
    void run() throws ActivationException;
  }

  /** The IDE's controller: activates through the licensing and shows the outcome on the tab. */
  static void activate(JRebelLicenseActivationPanel panel, Activation activation) {
    try {
      activation.run();
      panel.clearMessage();
    }
    catch (ActivationException e) {
      panel.showMessage(new ActivationPanelMessage(new LicensingStatus(e)));
      System.out.println("[license tab] refused: " + e.getMessage());
    }
  }

  static Component findByName(Container c, String name) {
    for (Component child : c.getComponents()) {
      if (name.equals(child.getName())) return child;
      if (child instanceof Container) {
        Component found = findByName((Container) child, name);
        if (found != null) return found;
      }
    }
    return null;
  }
}
