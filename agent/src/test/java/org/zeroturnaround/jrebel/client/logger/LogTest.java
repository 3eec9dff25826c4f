package org.zeroturnaround.jrebel.client.logger;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.zeroturnaround.javarebel.agent.RebelHome;

public class LogTest {

  @Rule
  public RebelHome tmp = new RebelHome();

  @Test
  public void writesTheProductLogInTheConfigurationFolderWithWhatCameBeforeInit() throws Exception {
    Log log = Log.getInstance(LogTest.class);
    log.info("logged before init");
    Log.init(Log.Product.INTELLIJ);
    log.debug("logged after {}", "init");

    String text = new String(Files.readAllBytes(new File(tmp.getRoot(), "jrebel-intellij.log").toPath()), "UTF-8");
    assertTrue(text, text.contains("INFO  [main] LogTest - logged before init"));
    assertTrue(text, text.contains("DEBUG [main] LogTest - logged after init"));
  }
}
