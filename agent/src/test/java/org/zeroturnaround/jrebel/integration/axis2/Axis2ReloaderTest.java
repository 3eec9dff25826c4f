package org.zeroturnaround.jrebel.integration.axis2;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.jrebel.integration.axis2.contracts.JrAxisConfiguration;
import org.zeroturnaround.jrebel.integration.axis2.contracts.JrDeploymentEngine;

public class Axis2ReloaderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The patched DeploymentEngine and AxisConfiguration, as the reloader sees them. */
  static class Engine implements JrDeploymentEngine, JrAxisConfiguration {
    final List<String> calls = new ArrayList<String>();
    public Object jrGetAxisConfig() { return this; }
    public void jrCleanup() { calls.add("cleanup"); }
    public void jrReInit() { calls.add("reInit"); }
    public void loadServices() { calls.add("load"); }
  }

  @Test
  public void onlyChangedXmlInWatchedWebInfRedeploysServices() throws Exception {
    File webInf = tmp.newFolder();
    Axis2Reloader.registerToWatch(webInf.getPath());
    Engine engine = new Engine();
    Axis2Reloader.registerDE(engine);

    new File(webInf, "notes.txt").createNewFile();
    Axis2Reloader.checkAndReload();
    assertEquals(Collections.emptyList(), engine.calls);

    Thread.sleep(1100); // checks run at most once in the check interval
    new File(webInf, "services.xml").createNewFile();
    Axis2Reloader.checkAndReload();
    assertEquals(Arrays.asList("cleanup", "reInit", "load"), engine.calls);
  }
}
