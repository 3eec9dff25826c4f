package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Test helper: the Tomcat 9 distribution that the test build unpacks (system property
 * {@code tomcatHome}), started as its users start it, {@code bin/catalina.sh run}, with the test
 * agent jar in {@code CATALINA_OPTS}, on a CATALINA_BASE of its own under target (a copy of the
 * distribution's conf, a free HTTP port, no shutdown port). Web applications are folders put into
 * {@link #webapps()} before {@link #start}; {@link #close} stops the server.
 */
public class TomcatServer implements AutoCloseable {

  public static final File HOME = new File(System.getProperty("tomcatHome", "target/tomcat/apache-tomcat-9.0.82"));

  private final File base;
  private final int port;
  private AgentProcess process;

  public TomcatServer() throws IOException {
    base = Files.createTempDirectory(Paths.get("target"), "catalina-base-").toFile();
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    File conf = new File(base, "conf");
    conf.mkdirs();
    for (File file : new File(HOME, "conf").listFiles()) {
      if (file.isFile())
        Files.copy(file.toPath(), new File(conf, file.getName()).toPath());
    }
    File serverXml = new File(conf, "server.xml");
    String xml = new String(Files.readAllBytes(serverXml.toPath()), StandardCharsets.UTF_8);
    xml = xml.replace("port=\"8005\"", "port=\"-1\"").replace("port=\"8080\"", "port=\"" + port + "\"");
    Files.write(serverXml.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    for (String dir : new String[] { "logs", "temp", "webapps", "work" })
      new File(base, dir).mkdirs();
  }

  /** The folder whose web applications (folders, unpacked wars) the server deploys at its start. */
  public File webapps() {
    return new File(base, "webapps");
  }

  /** Starts the server with the test agent and the given JVM options; returns once it has started. */
  public AgentProcess start(String... jvmOptions) throws Exception {
    ProcessBuilder builder = new ProcessBuilder("sh", new File(HOME, "bin/catalina.sh").getAbsolutePath(), "run");
    Map<String, String> env = builder.environment();
    env.put("CATALINA_HOME", HOME.getAbsolutePath());
    env.put("CATALINA_BASE", base.getAbsolutePath());
    env.put("JAVA_HOME", System.getProperty("java.home"));
    env.remove("JRE_HOME");
    // the agent's home folder stays the tests' (target/home)
    env.put("CATALINA_OPTS", "-javaagent:" + AgentProcess.TEST_AGENT_JAR.getAbsolutePath() + " -Duser.home=" + System.getProperty("user.home")
        + " " + String.join(" ", jvmOptions));
    process = new AgentProcess(builder);
    process.await("Server startup in", 120);
    return process;
  }

  /** @return the server's URL of the path (e.g. {@code app/page}) */
  public URL url(String path) throws IOException {
    return new URL("http://localhost:" + port + "/" + path);
  }

  public void close() throws Exception {
    if (process != null)
      process.close();
  }
}
