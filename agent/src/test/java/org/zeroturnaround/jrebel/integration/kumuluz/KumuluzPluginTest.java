package org.zeroturnaround.jrebel.integration.kumuluz;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class KumuluzPluginTest {

  @Test
  public void fileConfigurationSourceCanBeReadAgain() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    // the start checks for the uber-jar loader (kumuluzee-loader), which no registry serves
    new KumuluzPlugin().preinit();
    String name = "com.kumuluz.ee.configuration.sources.FileConfigurationSource";
    Class<?> c = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name)).loadClass(name);

    assertTrue(JrFileConfigurationSource.class.isAssignableFrom(c));
  }
}
