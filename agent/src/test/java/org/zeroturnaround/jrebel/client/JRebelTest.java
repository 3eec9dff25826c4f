package org.zeroturnaround.jrebel.client;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.StringListArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.javarebel.agent.RebelHome;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;
import org.zeroturnaround.jrebel.stats.id.container.ContainerIdentifierTest;

public class JRebelTest {

  @Rule
  public RebelHome tmp = new RebelHome();

  public static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

  /**
   * The agent jar as the client finds it: its manifest names the Main-Class and takes the classes
   * from the test class path (tests run before the jar is packed).
   */
  public static File agentJar(File dir) throws Exception {
    StringBuilder cp = new StringBuilder();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
      cp.append(new File(entry).toURI()).append(' ');
    File jar = new File(dir, "jrebel.jar");
    ContainerIdentifierTest.jar(jar, "Main-Class", "org.zeroturnaround.javarebel.agent.Main", "Class-Path", cp.toString().trim(),
        "Implementation-Title", "agent", "Implementation-Version", "1.0-SNAPSHOT");
    return jar;
  }

  public static JavaVM vm(final String java, final boolean needsBootstrap) {
    return new JavaVM() {
      public String pathToJavaExe() { return java; }
      public boolean isIBM() { return false; }
      public boolean needsRebelBootstrap() { return needsBootstrap; }
      public long lastModified() { return new File(java).lastModified(); }
    };
  }

  static final ProgressMonitor MONITOR = new ProgressMonitor() {
    public void subTask(String name) {}
    public <T, E extends Exception> T syncExecLongRunningSubTask(String name, Task<T, E> task) throws E { return task.run(this); }
    public void done() {}
  };

  @Test
  public void installationArgsReplaceAnEarlierInstallation() throws Exception {
    JRebel jrebel = new JRebel(agentJar(tmp.getRoot()));
    List<String> launch = new ArrayList<String>(Arrays.asList(
        "-Xmx1g", "-javaagent:/old/jrebel.jar", "-javaagent:/other/agent.jar", "-Drebel.notification.url=http://x"));
    StringListArgStore store = new StringListArgStore(launch, ArgFormatter.ID);
    assertTrue(jrebel.isEnabledIn(store));

    List<String> args = store.preview(jrebel.getInstallationArgs(vm(JAVA, false), MONITOR));

    assertEquals(Arrays.asList("-Xmx1g", "-javaagent:/other/agent.jar",
        "-javaagent:" + jrebel.getJarFile().getAbsolutePath(),
        "-noverify", // version 1.0 < 4 of a classic agent
        "-Drebel.properties=" + JRebelConfiguration.getDefault().getConfigurationFile().getAbsolutePath()), args);
  }

  @Test
  public void bootstrapJarIsGeneratedByTheAgentJarOncePerVersionAndJava() throws Exception {
    JRebel jrebel = new JRebel(agentJar(tmp.getRoot()));
    File bootstrap = jrebel.getBootstrapJarFile(JAVA, MONITOR);
    assertTrue(bootstrap.getName().startsWith("_jrebel_bootstrap_"));
    assertEquals(new File(tmp.getRoot(), "bootcache"), bootstrap.getParentFile());
    new JarFile(bootstrap).close();

    assertEquals(bootstrap, jrebel.getBootstrapJarFile(JAVA, MONITOR));
    // another java executable is another key; a jar deleted is generated again
    File otherJava = new File(tmp.newFolder("bin"), "java");
    java.nio.file.Files.createSymbolicLink(otherJava.toPath(), new File(JAVA).toPath());
    File other = jrebel.getBootstrapJarFile(otherJava.getPath(), MONITOR);
    assertNotEquals(bootstrap, other);
    assertTrue(bootstrap.delete());
    File again = jrebel.getBootstrapJarFile(JAVA, MONITOR);
    assertTrue(again.isFile());
    assertNotEquals(bootstrap, again);
    assertEquals(other, jrebel.getBootstrapJarFile(otherJava.getPath(), MONITOR));
  }
}
