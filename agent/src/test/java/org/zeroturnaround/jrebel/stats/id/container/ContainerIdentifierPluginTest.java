package org.zeroturnaround.jrebel.stats.id.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.AgentProcess;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainerManager;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsRepositoryImpl;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsTimeImpl;

/**
 * The Tomcat 9 distribution started with the agent (behind the licence check): the container is
 * identified once its main class starts, and the reporting keeps the container, the server start
 * and the application deployed in the agent's home folder.
 */
public class ContainerIdentifierPluginTest {

  @Test
  public void tomcatIsIdentifiedAndReported() throws Exception {
    File tomcat = new File(System.getProperty("tomcatHome"));
    Path base = Files.createTempDirectory(Paths.get("target"), "catalina-base");
    for (String dir : new String[] { "logs", "temp", "work", "webapps/app" })
      Files.createDirectories(base.resolve(dir));
    Files.write(base.resolve("webapps/app/index.html"), "app".getBytes(StandardCharsets.UTF_8));
    Files.createDirectories(base.resolve("conf"));
    for (File f : new File(tomcat, "conf").listFiles())
      Files.copy(f.toPath(), base.resolve("conf").resolve(f.getName()));
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    Path serverXml = base.resolve("conf/server.xml");
    String xml = new String(Files.readAllBytes(serverXml), StandardCharsets.UTF_8);
    Files.write(serverXml, xml.replace("port=\"8005\"", "port=\"-1\"").replace("port=\"8080\"", "port=\"" + port + "\"").getBytes(StandardCharsets.UTF_8));
    File home = base.resolve("home").toFile().getAbsoluteFile();

    ProcessBuilder pb = new ProcessBuilder(new File(tomcat, "bin/catalina.sh").getPath(), "run").redirectErrorStream(true);
    pb.environment().put("CATALINA_HOME", tomcat.getAbsolutePath());
    pb.environment().put("CATALINA_BASE", base.toAbsolutePath().toString());
    pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
    pb.environment().put("CATALINA_OPTS", "-javaagent:" + AgentProcess.TEST_AGENT_JAR.getAbsolutePath() + " -Drebel.base=" + home);
    Process process = pb.start();
    try {
      StringBuffer out = new StringBuffer();
      Thread reader = new Thread(() -> {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
          for (String line; (line = in.readLine()) != null;) {
            System.out.println("  [tomcat] " + line);
            out.append(line).append('\n');
          }
        }
        catch (IOException e) {
          // Tomcat stopped
        }
      });
      reader.setDaemon(true);
      reader.start();
      for (long end = System.currentTimeMillis() + 90000; !started(out) && System.currentTimeMillis() < end;)
        Thread.sleep(100);
      assertTrue(out.toString(), started(out) && out.indexOf("Container: TOMCAT") >= 0);

      assertEquals("TOMCAT", new UsedContainerManager(PreferencesFactory.getInstance(home)).getUsedContainers()[0][0]);
      StatisticsRepositoryImpl stats = new StatisticsRepositoryImpl(new File(home, "stats.bin"));
      long today = new StatisticsTimeImpl().getCurrentDayId();
      assertEquals(1, stats.getDailyField(today, DailyFieldId.TRACKED_STARTUP_COUNT));
      assertEquals(1, stats.getDailyField(today, DailyFieldId.DEPLOY_COUNT));
    }
    finally {
      process.destroy();
      if (!process.waitFor(20, TimeUnit.SECONDS))
        process.destroyForcibly().waitFor();
    }
  }

  /** Tomcat has started, and the identification (which runs beside the start) has ended. */
  private static boolean started(CharSequence out) {
    return out.toString().contains("Server startup in") && out.toString().contains("Container identification took");
  }
}
