package org.zeroturnaround.jrebel.grails3;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.GenericApplicationContext;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.agent.AgentProcess;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * Grails 3.3 can't stand beside the Grails 4.0 of the test class path: the application runs in a
 * child JVM with the test agent, on the Grails 3.3 jars that the build copies to target/grails3.
 */
public class Grails3PluginTest {

  private static AgentProcess app;

  @BeforeClass
  public static void startApplication() throws Exception {
    StringBuilder cp = new StringBuilder(new File(PatchingClassLoader.locationOf(Grails3App.class.getName()).toURI()).getPath());
    for (File jar : new File(AgentProcess.TEST_AGENT_JAR.getParentFile(), "grails3").listFiles())
      cp.append(File.pathSeparator).append(jar.getPath());
    app = new AgentProcess("-cp", cp.toString(), Grails3App.class.getName());
    app.await("Grails 3 application done", 60);
    app.await("Plug-in grails3_plugin enabled", 1);
    assertFalse(app.printed("Plug-in grails4_plugin enabled"));
  }

  @AfterClass
  public static void stopApplication() throws Exception {
    app.close();
  }

  @Test
  public void beanBuilderMakesFreshParserContexts() throws Exception {
    app.await("Processed grails.spring.BeanBuilder with org.zeroturnaround.jrebel.grails3.cbp.BeanBuilderCBP", 1);
    app.await("Fresh parser context method: public org.springframework.beans.factory.xml.ParserContext grails.spring.BeanBuilder.jrGetFreshParserContextWith(", 1);
  }

  /** The application reports the Grails version; the event of an added artefact is published under the reload block. */
  @Test
  public void applicationReportsVersionAndGuardsArtefactEvents() throws Exception {
    app.await("Processed grails.core.DefaultGrailsApplication with org.zeroturnaround.jrebel.grails3.cbp.DefaultGrailsApplicationCBP", 1);
    app.await("Frameworks: [grails 3.3.15]", 1);
    app.await("Artefact event under the reload block: [true]", 1);
  }

  /** The application: Grails 3.3's classes, patched by the agent as the system loader defines them. */
  public static class Grails3App {
    public static void main(String[] args) throws Exception {
      ClassLoader cl = Grails3App.class.getClassLoader();
      System.out.println("Fresh parser context method: "
          + cl.loadClass("grails.spring.BeanBuilder").getMethod("jrGetFreshParserContextWith", BeanDefinitionRegistry.class));

      final List<String> frameworks = new ArrayList<String>();
      StatisticsCollectorFactory.getInstance().addItemAddedListener(new StatisticsCollector.ItemAddedListener() {
        public void itemAdded(String key, String value) {
          frameworks.add(key + " " + value);
        }

        public String getType() {
          return "framework";
        }
      });
      Class<?> appClass = cl.loadClass("grails.core.DefaultGrailsApplication");
      Object app = appClass.getConstructor().newInstance();
      System.out.println("Frameworks: " + frameworks);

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
      System.out.println("Artefact event under the reload block: " + blocked);
      System.out.println("Grails 3 application done");
    }
  }

  public static class SampleService {
  }
}
