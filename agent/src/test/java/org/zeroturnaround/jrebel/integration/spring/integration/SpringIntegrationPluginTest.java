package org.zeroturnaround.jrebel.integration.spring.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

public class SpringIntegrationPluginTest {

  @Test
  public void channelsReloadWithTheirBeans() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf("org.springframework.integration.channel.DirectChannel"));
    Class<?> channel = cl.loadClass("org.springframework.integration.channel.AbstractMessageChannel");
    assertTrue(ReloadableChannel.class.isAssignableFrom(channel));
    assertTrue(JrBeanEventListener.class.isAssignableFrom(channel));
    assertTrue(NamedBean.class.isAssignableFrom(channel.getSuperclass()));
  }

  @Test
  public void manifestVersionWinsOverMarkerClasses() {
    assertEquals("5.5", new VersionDetector(org.springframework.integration.context.IntegrationObjectSupport.class).detectVersion());
  }
}
