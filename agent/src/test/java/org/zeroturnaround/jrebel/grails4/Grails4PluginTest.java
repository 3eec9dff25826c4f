package org.zeroturnaround.jrebel.grails4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;
import org.zeroturnaround.jrebel.grails4.util.FileChangeCallbackCollector;

public class Grails4PluginTest {

  @Test
  public void beanBuilderMakesFreshParserContexts() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf("grails.spring.BeanBuilder"));
    assertNotNull(cl.loadClass("grails.spring.BeanBuilder").getMethod("jrGetFreshParserContextWith", BeanDefinitionRegistry.class));
  }

  /** A change queued while a batch of callbacks runs is run with the next batch. */
  @Test
  public void callbackQueuedDuringBatchRunsWithTheNext() {
    final FileChangeCallbackCollector collector = new FileChangeCallbackCollector();
    final List<String> runs = new ArrayList<String>();
    collector.addCallback(new Runnable() {
      public void run() {
        runs.add("first");
        collector.addCallback(new Runnable() {
          public void run() {
            runs.add("second");
          }
        }, String.class);
      }
    }, Object.class);
    collector.executeAllCallbacks();
    collector.executeAllCallbacks();
    assertEquals(Arrays.asList("first", "second"), runs);
  }
}
