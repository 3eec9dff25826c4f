package org.zeroturnaround.jrebel.camel.spring;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class CamelSpringPluginTest {

  @Test
  public void factoryBeanKeepsContextsPerApplicationContext() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf("org.apache.camel.spring.CamelContextFactoryBean"));
    Field contexts = cl.loadClass("org.apache.camel.spring.CamelContextFactoryBean").getDeclaredField("__contexts");
    contexts.setAccessible(true);
    assertEquals(0, ((Map<?, ?>) contexts.get(null)).size());
  }
}
