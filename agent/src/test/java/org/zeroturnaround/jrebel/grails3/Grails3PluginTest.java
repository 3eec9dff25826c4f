package org.zeroturnaround.jrebel.grails3;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class Grails3PluginTest {

  @Test
  public void beanBuilderMakesFreshParserContexts() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf("grails.spring.BeanBuilder"));
    assertNotNull(cl.loadClass("grails.spring.BeanBuilder").getMethod("jrGetFreshParserContextWith", BeanDefinitionRegistry.class));
  }
}
