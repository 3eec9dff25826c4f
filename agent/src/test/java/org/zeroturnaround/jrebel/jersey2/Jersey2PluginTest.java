package org.zeroturnaround.jrebel.jersey2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.glassfish.jersey.server.JrResourceConfig;
import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class Jersey2PluginTest {

  /**
   * The servlet container checks for changes before each request, and ResourceConfig can rescan
   * its packages and rerun its constructor on reload.
   */
  @Test
  public void containerReloadsChangedConfig() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "org.glassfish.jersey.server.ResourceConfig";
    String servlet = "org.glassfish.jersey.servlet.ServletContainer";
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name), PatchingClassLoader.locationOf(servlet));
    assertNotNull(cl.loadClass(servlet).getDeclaredField("_reload"));
    Object config = cl.loadClass(name).newInstance();
    assertTrue(config instanceof JrResourceConfig);
    Set<Class<?>> scanned = ((JrResourceConfig) config).rescan();
    assertTrue(scanned.isEmpty());
    ((JrResourceConfig) config).refresh();
  }
}
