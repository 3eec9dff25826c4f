package org.zeroturnaround.jrebel.hybris;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

/**
 * Hybris is served by no registry; its processors' destruction listeners are told when Tomcat,
 * where Hybris runs, destroys a web application's class loader (the real Tomcat 9 loader here).
 */
public class HybrisPluginTest {

  @Test
  public void destructionListenersToldWhenTomcatDestroysLoader() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String base = "org.apache.catalina.loader.WebappClassLoaderBase";
    Class<?> loaderClass = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(base)).loadClass("org.apache.catalina.loader.WebappClassLoader");
    ClassLoader webapp = (ClassLoader) loaderClass.getConstructor(ClassLoader.class).newInstance(getClass().getClassLoader());
    final List<ClassLoader> destroyed = new ArrayList<ClassLoader>();
    ClassLoaderDestructionListener listener = new ClassLoaderDestructionListener() {
      public void onDestroy(ClassLoader cl) {
        destroyed.add(cl);
      }
    };
    IntegrationFactory.getInstance().addClassLoaderDestructionListener(webapp, listener);

    loaderClass.getMethod("destroy").invoke(webapp);
    loaderClass.getMethod("destroy").invoke(webapp);
    assertEquals(Arrays.asList(webapp), destroyed);
  }
}
