package org.zeroturnaround.jrebel.integration.jasypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class JasyptPluginTest {

  static final String CONFIG = "org.jasypt.encryption.pbe.config.SimplePBEConfig";

  /** cleanPassword keeps the password, so the configuration can be used again after a reload. */
  @Test
  public void passwordSurvivesCleaning() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    Class<?> c = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(CONFIG)).loadClass(CONFIG);
    Object config = c.newInstance();
    c.getMethod("setPassword", String.class).invoke(config, "secret");
    c.getMethod("cleanPassword").invoke(config);
    assertEquals("secret", c.getMethod("getPassword").invoke(config));
  }

  /** With an application that lacks Jasypt, the plug-in stays off and no processor is registered. */
  @Test
  public void offWithoutJasypt() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), new URLClassLoader(new URL[0], null));
    assertNull(integration.process(getClass().getClassLoader(), CONFIG, new byte[] { 1, 2, 3 }));
  }
}
