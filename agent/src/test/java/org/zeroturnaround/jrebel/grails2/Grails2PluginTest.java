package org.zeroturnaround.jrebel.grails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class Grails2PluginTest {

  /** The Grails 2.5.6 jars the build copies beside the classes (Grails 4 holds the test class path). */
  public static URL[] grails2Jars() throws Exception {
    File classes = new File(PatchingClassLoader.locationOf(Grails2Plugin.class.getName()).toURI());
    File[] jars = new File(classes.getParentFile(), "grails2").listFiles();
    URL[] urls = new URL[jars.length];
    for (int i = 0; i < jars.length; i++)
      urls[i] = jars[i].toURI().toURL();
    return urls;
  }

  @Test
  public void developmentModeIsForcedAndPluginManagerHearsOfReloads() throws Exception {
    URL[] jars = grails2Jars();
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), new URLClassLoader(jars, null));
    ClassLoader cl = new PatchingClassLoader(integration, jars);
    assertEquals(Boolean.TRUE, cl.loadClass("grails.util.Environment").getMethod("isDevelopmentMode").invoke(null));
    Class<?> manager = cl.loadClass("org.codehaus.groovy.grails.plugins.AbstractGrailsPluginManager");
    assertTrue(JrPluginManager.class.isAssignableFrom(manager));
    assertTrue(cl.loadClass("org.codehaus.groovy.grails.plugins.DefaultGrailsPlugin").getMethod("jrHasInterestInChange", String.class) != null);
  }
}
