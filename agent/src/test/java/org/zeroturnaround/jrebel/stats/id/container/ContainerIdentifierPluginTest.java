package org.zeroturnaround.jrebel.stats.id.container;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.AgentProcess;
import org.zeroturnaround.javarebel.agent.TomcatServer;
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
    try (TomcatServer tomcat = new TomcatServer()) {
      File app = new File(tomcat.webapps(), "app");
      app.mkdirs();
      Files.write(new File(app, "index.html").toPath(), "app".getBytes(StandardCharsets.UTF_8));
      File home = new File(tomcat.webapps().getParentFile(), "home").getAbsoluteFile();
      AgentProcess process = tomcat.start("-Drebel.base=" + home);
      process.await("Container: TOMCAT", 30);
      process.await("Container identification took", 30);

      assertEquals("TOMCAT", new UsedContainerManager(PreferencesFactory.getInstance(home)).getUsedContainers()[0][0]);
      StatisticsRepositoryImpl stats = new StatisticsRepositoryImpl(new File(home, "stats.bin"));
      long today = new StatisticsTimeImpl().getCurrentDayId();
      assertEquals(1, stats.getDailyField(today, DailyFieldId.TRACKED_STARTUP_COUNT));
      assertEquals(1, stats.getDailyField(today, DailyFieldId.DEPLOY_COUNT));
    }
  }
}
