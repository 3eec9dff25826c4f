package org.zeroturnaround.jrebel.grails3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.GenericApplicationContext;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class Grails3PluginTest {

  @Test
  public void beanBuilderMakesFreshParserContexts() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf("grails.spring.BeanBuilder"));
    assertNotNull(cl.loadClass("grails.spring.BeanBuilder").getMethod("jrGetFreshParserContextWith", BeanDefinitionRegistry.class));
  }

  /** The application reports the Grails version; the event of an added artefact is published under the reload block. */
  @Test
  public void applicationReportsVersionAndGuardsArtefactEvents() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    final List<String> frameworks = new ArrayList<String>();
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new StatisticsCollector.ItemAddedListener() {
      public void itemAdded(String key, String value) {
        frameworks.add(key + " " + value);
      }

      public String getType() {
        return "framework";
      }
    });
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf("grails.core.DefaultGrailsApplication"));
    Class<?> appClass = cl.loadClass("grails.core.DefaultGrailsApplication");
    Object app = appClass.getConstructor().newInstance();
    assertTrue(frameworks.toString(), frameworks.contains("grails 4.0.13"));

    appClass.getMethod("registerArtefactHandler", cl.loadClass("grails.core.ArtefactHandler"))
        .invoke(app, cl.loadClass("org.grails.core.artefact.ServiceArtefactHandler").getConstructor().newInstance());
    final List<Boolean> blocked = new ArrayList<Boolean>();
    GenericApplicationContext context = new GenericApplicationContext();
    context.addApplicationListener((ApplicationListener<?>) app);
    context.addApplicationListener(e -> {
      if (e.getClass().getName().equals("grails.core.events.ArtefactAdditionEvent"))
        blocked.add(MonitorUtil.isActive(Grails3Plugin.RELOAD_BLOCK_KEY));
    });
    context.refresh();
    appClass.getMethod("setMainContext", ApplicationContext.class).invoke(app, context);
    Field initialised = appClass.getDeclaredField("initialised");
    initialised.setAccessible(true);
    initialised.set(app, true);
    appClass.getMethod("addArtefact", String.class, Class.class).invoke(app, "Service", SampleService.class);
    assertEquals("[true]", blocked.toString());
  }

  public static class SampleService {
  }
}
