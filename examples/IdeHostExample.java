import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.StringListArgStore;
import org.zeroturnaround.common.jvm.JavaExeJVM;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.licensing.HeadlessTrialAPI;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;
import org.zeroturnaround.jrebel.client.spi.SimpleJRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.CommonStartup;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSController;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSFolderObserver;
import org.zeroturnaround.jrebel.ide.common.fsobserver.NioFSFolderObserver;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationServer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelButton;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOnlineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LicenseChangeTracker;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import standin.licensing.TrialRegistrationStandIn;

/**
 * The IDE's part, as an IDE plug-in plays it with the IDE-side library: its CommonStartup hands in
 * its adapter and settings, its storage and its notification renderer and runs criticalStart/start
 * (the Watcher reads the licensing of the agent jar this library came in); the plug-in starts the
 * license notifications. It starts the notification server and launches an application (App) with
 * the launch arguments the library computes for its JVM and the server's address, and shows what
 * that application's agent posts: without a licence, with no license server listening where
 * rebel.license_server points, the license server's failure notice. It watches a folder, and opens
 * the activation dialog. With a display (e.g. xvfb-run) the dialog's license tab refuses a license
 * file that is no signed license and a license server that isn't there, the trial tab is the online
 * one (the trial registration service is the stand-in, which refuses), and each tab is captured to
 * NAME-0.png, NAME-1.png... (NAME.png given as argument, default ide-activation-dialog.png).
 */
public class IdeHostExample {

  /** The application launched: the agent starts before it. */
  public static class App {
    public static void main(String[] args) {
      System.out.println("Hello from the application");
    }
  }

  /** The IDE's JRebel: the launch arguments are what it adds to a run configuration. */
  static class IdeJRebel extends JRebel {
    IdeJRebel(File jar) {
      super(jar);
    }

    List<String> launchArguments(JavaExeJVM vm) throws Exception {
      return new StringListArgStore(new ArrayList<String>(), ArgFormatter.ID).preview(getInstallationArgs(vm, new ProgressMonitor() {
        public void subTask(String name) {}
        public <T, E extends Exception> T syncExecLongRunningSubTask(String name, Task<T, E> task) throws E { return task.run(this); }
        public void done() {}
      }));
    }
  }

  public static void main(String[] args) throws Exception {
    // the trial registration service, here its stand-in on this machine
    TrialRegistrationStandIn trials = new TrialRegistrationStandIn();
    System.setProperty(HeadlessTrialAPI.ONLINE_REGISTRATION_URL, trials.getUrl());
    // the IDE's start (CommonStartup): its adapter and settings, its storage, its notification renderer
    Map<String, String> settings = new HashMap<>();
    CountDownLatch shown = new CountDownLatch(1);
    CommonStartup ide = new CommonStartup() {
      protected void initJRebelClientAdapter() {
        new SimpleJRebelClientAdapter() {{ instance = this; }
          public JRebelClientSettings getClientSettings() {
            return new JRebelClientSettings() {
              public String getProperty(String key) { return PROPERTY_REBEL_VERSION.equals(key) ? "2025.1.0" : null; }
            };
          }
        };
      }
      protected IdeInstance createAndGetIdeInstance() {
        return new IdeInstance() {
          final IdeStorage storage = new IdeStorage() {
            public String getString(String key) { return settings.get(key); }
            public void setString(String key, String value) { settings.put(key, value); }
          };
          public IdeStorage storage() { return storage; }
          public List<IdeModule> getModules() { return Collections.emptyList(); }
        };
      }
      protected UserNotificationRenderer getUserNotificationRenderer() {
        return n -> {
          System.out.println("[IDE notification] " + n.getLevel() + " " + n.getMessage().getTitle() + ": " + n.getMessage().getBody());
        };
      }
      protected void initJvmCache() {}
      protected void startNewVersionCheck() {}
    };
    ide.criticalStart();
    ide.start();
    // the license notifications
    LicenseNotifier.init();

    // the notification server (port 17434 unless taken), and what the agent of an application posts to it
    NotificationServer server = NotificationServer.getInstance();
    NotificationServer.addListener((type, level, title, message) -> {
      System.out.println("[agent notification] " + type + " " + level + " " + title + ": " + message);
      if (type == IDENotificationType.LICENSE_SERVER) shown.countDown();
    });
    server.start();
    while (server.getNotificationUrl() == null) {
      Thread.sleep(20);
    }
    System.out.println("Notification server: " + server.getNotificationUrl());

    // an application launched as the IDE launches it: the launch arguments the library computes for
    // its JVM, the notification server's address, and a license server where none listens
    File agentJar = new File(LicensingFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    List<String> launch = new ArrayList<>(Collections.singletonList(java));
    launch.addAll(new IdeJRebel(agentJar).launchArguments(new JavaExeJVM(java, Files.createTempDirectory("jvm").toFile())));
    launch.add("-D" + IDENotificationsFactory.NOTIFICATION_URL + "=" + server.getNotificationUrl());
    launch.add("-Drebel.license_server=" + closedLoopbackUrl());
    launch.addAll(Arrays.asList("-cp", new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), App.class.getName()));
    System.out.println("Launching: " + String.join(" ", launch));
    Process app = new ProcessBuilder(launch).redirectErrorStream(true).start();
    try (BufferedReader out = new BufferedReader(new InputStreamReader(app.getInputStream()))) {
      for (String line; (line = out.readLine()) != null;) {
        System.out.println("[app] " + line);
      }
    }
    System.out.println("[app] exit code " + app.waitFor());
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
      showActivationDialog(new File(args.length > 0 ? args[0] : "ide-activation-dialog.png"));
    }
    server.stop();
    trials.close();
    System.exit(0);
  }

  /** A URL on this machine where nothing listens. */
  static String closedLoopbackUrl() throws Exception {
    try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return "http://localhost:" + free.getLocalPort() + "/group";
    }
  }

  /**
   * The activation dialog with the IDE's controller: a license file goes to the Watcher's licensing,
   * a team URL to the agent's licensing as rebel.license_server; each outcome goes back to the dialog.
   */
  static void showActivationDialog(File screenshot) throws Exception {
    JRebelActivationDialog[] dialog = new JRebelActivationDialog[1];
    JRebelLicensing.addActivationFinishedListener(status -> dialog[0].setLicensingStatus(status));
    SwingUtilities.invokeAndWait(() -> {
      dialog[0] = new JRebelActivationDialog(null, new JRebelActivationDialog.Controller() {
        public void onButtonActivateLicenseFile_async(JRebelLicenseActivationPanel panel, File file) {
          System.out.println("[activation dialog] license file: " + Watcher.getLicensing().activateLicenseFile(file));
        }
        public void onButtonActivateLicense_async(JRebelLicenseActivationPanel panel, String url) {
          System.setProperty("rebel.license_server", url);
          LicensingFactory.getInstance().setProxyProvider(null); // a client for the URL set now
          try {
            LicensingFactory.getInstance().reserveSeat();
          }
          catch (ActivationException e) {
            System.out.println("[activation dialog] license server: " + e.getMessage());
            dialog[0].setLicensingStatus(new LicensingStatus(e));
          }
        }
        public void onButtonStartTrial_async(JRebelTrialOnlineActivationPanel panel, TrialRegistrationFormData data) {
          System.out.println("[activation dialog] trial: " + ((JRebelLicensingCLI) Watcher.getLicensing()).registerTrial(data));
        }
        public void onCloseClick() {
          dialog[0].dispose();
        }
        public void configureCloseButtonForValidLicense(ActivationPanelButton button, LicenseChangeTracker tracker) {
          configureCloseButton(button, this::onCloseClick);
        }
      });
      dialog[0].setModal(false);
      dialog[0].showDialog();
    });
    Thread.sleep(1000);
    // the user enters a license file that is no signed license, then a team URL where no license server listens
    String noServer = closedLoopbackUrl();
    JTabbedPane tabs = (JTabbedPane) dialog[0].getContentPane().getComponent(0);
    // the row of buttons: secondary, close, primary ("Activate")
    JButton activate = (JButton) ((JPanel) dialog[0].getContentPane().getComponent(1)).getComponent(2);
    for (String[] input : new String[][] { { "jrebel.activation.license.file", File.createTempFile("jrebel", ".lic").getPath() },
        { "jrebel.activation.license.server", noServer } }) {
      SwingUtilities.invokeAndWait(() -> ((JTextField) findByName(tabs, input[0])).setText(input[1]));
      SwingUtilities.invokeAndWait(activate::doClick);
      Thread.sleep(500);
    }
    for (int i = 0; i < tabs.getTabCount(); i++) {
      int tab = i;
      SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tab));
      Thread.sleep(500);
      File png = new File(screenshot.getPath().replace(".png", "-" + i + ".png"));
      ImageIO.write(new Robot().createScreenCapture(dialog[0].getBounds()), "png", png);
      System.out.println("[activation dialog] tab '" + tabs.getTitleAt(i) + "' captured to " + png);
    }
    // the user fills in the trial form and registers (the stand-in refuses)
    for (String[] input : new String[][] { { "jrebel.activation.first.name", "Ada" }, { "jrebel.activation.last.name", "Lovelace" },
        { "jrebel.activation.email", "ada@example.com" }, { "jrebel.activation.phone", "+3725550100" }, { "jrebel.activation.company", "Example" } })
      SwingUtilities.invokeAndWait(() -> ((JTextField) findByName(tabs, input[0])).setText(input[1]));
    SwingUtilities.invokeAndWait(((JCheckBox) findByName(tabs, "jrebel.activation.agree.terms"))::doClick);
    SwingUtilities.invokeAndWait(activate::doClick);
    Thread.sleep(1000);
    SwingUtilities.invokeAndWait(dialog[0]::dispose);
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
