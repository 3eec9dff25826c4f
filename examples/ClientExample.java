import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.StringListArgStore;
import org.zeroturnaround.common.jvm.JavaExeJVM;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;
import org.zeroturnaround.jrebel.client.spi.SimpleJRebelClientAdapter;

/**
 * The client library as an IDE plug-in drives it: the plug-in hands in its adapter and settings,
 * points a JRebel at the agent jar, and asks for the launch arguments of a JVM (read by running its
 * java executable), its bootstrap jar and the licensing status, which the agent jar answers when
 * run with that JVM's java.
 * Argument: the agent jar (default agent/target/agent-1.0-SNAPSHOT.jar).
 */
public class ClientExample {

  /** The IDE's adapter: its settings, its logging (here standard output). */
  static class IdeAdapter extends SimpleJRebelClientAdapter {
    static void install() {
      instance = new IdeAdapter();
    }

    @Override
    public JRebelClientSettings getClientSettings() {
      return new JRebelClientSettings() {
        @Override
        public String getProperty(String key) {
          return PROPERTY_REBEL_ENV_IDE.equals(key) ? "example-ide" : null;
        }
      };
    }
  }

  /** The IDE's JRebel: the launch arguments are what it adds to a run configuration. */
  static class IdeJRebel extends JRebel {
    IdeJRebel(File jar) {
      super(jar);
    }

    Object launchArguments(JavaVM vm, ProgressMonitor monitor) throws Exception {
      return new StringListArgStore(new ArrayList<String>(), ArgFormatter.ID).preview(getInstallationArgs(vm, monitor));
    }
  }

  public static void main(String[] args) throws Exception {
    IdeAdapter.install();
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    JavaExeJVM vm = new JavaExeJVM(java, Files.createTempDirectory("jvm").toFile());
    System.out.println("JVM: " + java + ", version " + vm.getJavaVersion() + ", vendor " + vm.evaluateSystemProperty("java.vendor")
        + ", needs the bootstrap jar: " + vm.needsRebelBootstrap());
    ProgressMonitor monitor = new ProgressMonitor() {
      public void subTask(String name) { System.out.println("[progress] " + name); }
      public <T, E extends Exception> T syncExecLongRunningSubTask(String name, Task<T, E> task) throws E {
        System.out.println("[progress] " + name);
        return task.run(this);
      }
      public void done() {}
    };

    IdeJRebel jrebel = new IdeJRebel(new File(args.length > 0 ? args[0] : "agent/target/agent-1.0-SNAPSHOT.jar"));
    System.out.println("Agent: " + jrebel.getFullVersionString());
    System.out.println("Launch arguments: " + jrebel.launchArguments(vm, monitor));
    System.out.println("Bootstrap jar: " + jrebel.getBootstrapJarFile(java, monitor));
    LicensingStatus status = new JRebelLicensingCLI(JRebelConfiguration.getDefault(), jrebel, vm, "example-ide").getLicensingStatus();
    System.out.println("Licensing: " + status);
  }
}
