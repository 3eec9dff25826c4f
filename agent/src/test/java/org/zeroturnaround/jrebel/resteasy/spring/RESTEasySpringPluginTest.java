package org.zeroturnaround.jrebel.resteasy.spring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.beans.JrBeanFactoryPostProcessor;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class RESTEasySpringPluginTest {

  @Test
  public void beanProcessorTakesChangedDefinitions() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "org.jboss.resteasy.plugins.spring.SpringBeanProcessor";
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name));
    assertTrue(JrBeanFactoryPostProcessor.class.isAssignableFrom(cl.loadClass(name)));
  }

  @Test
  public void resourceFactoriesDependOnlyOnNewBeans() {
    assertArrayEquals(new String[] {"b"}, SpringBeanProcessorCompanion.diff(new String[] {"a"}, Arrays.asList("a", "b", "b")));
    assertArrayEquals(new String[] {"a"}, SpringBeanProcessorCompanion.diff(null, Arrays.asList("a")));
  }
}
