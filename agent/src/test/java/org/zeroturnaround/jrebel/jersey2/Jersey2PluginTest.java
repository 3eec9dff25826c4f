package org.zeroturnaround.jrebel.jersey2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.glassfish.jersey.server.JrResourceConfig;
import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.AgentProcess;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class Jersey2PluginTest {

  /**
   * The servlet container checks for changes before each request, and ResourceConfig can rescan
   * its packages and rerun its constructor on reload.
   */
  @Test
  public void containerReloadsChangedConfig() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "org.glassfish.jersey.server.ResourceConfig";
    String servlet = "org.glassfish.jersey.servlet.ServletContainer";
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name), PatchingClassLoader.locationOf(servlet));
    assertNotNull(cl.loadClass(servlet).getDeclaredField("_reload"));
    Object config = cl.loadClass(name).newInstance();
    assertTrue(config instanceof JrResourceConfig);
    Set<Class<?>> scanned = ((JrResourceConfig) config).rescan();
    assertTrue(scanned.isEmpty());
    ((JrResourceConfig) config).refresh();
  }

  /**
   * Jersey in a child loader, the plug-in's classes in its parent (the agent's system loader): the
   * plug-in, offered the child loader, makes its packages local there, where they link against the
   * child's Jersey.
   */
  @Test
  public void pluginClassesMadeLocalToAChildLoaderLinkAgainstItsJersey() throws Exception {
    List<String> args = new ArrayList<String>();
    args.add("-cp");
    args.add(new File(PatchingClassLoader.locationOf(JerseyApp.class.getName()).toURI()).getPath());
    args.add(JerseyApp.class.getName());
    for (String name : new String[] { "org.glassfish.jersey.server.ResourceConfig", "org.glassfish.jersey.ExtendedConfig",
        "javax.ws.rs.core.Application", "org.glassfish.hk2.api.ServiceLocator" })
      args.add(PatchingClassLoader.locationOf(name).toString());
    try (AgentProcess app = new AgentProcess(args.toArray(new String[0]))) {
      app.await("Jersey2Plugin packages added into java.net.URLClassLoader", 30);
      app.await("Plug-in jersey2_plugin enabled for java.net.URLClassLoader", 30);
      app.await("Jersey2Util in the child: true, links the child's ResourceConfig: true, ResourceConfig patched: true", 30);
    }
  }

  /** The application: Jersey's jars (the arguments) in a loader of its own. */
  public static class JerseyApp {
    public static void main(String[] args) throws Exception {
      URL[] jars = new URL[args.length];
      for (int i = 0; i < args.length; i++)
        jars[i] = new URL(args[i]);
      ClassLoader child = new URLClassLoader(jars, JerseyApp.class.getClassLoader());
      Class<?> config = child.loadClass("org.glassfish.jersey.server.ResourceConfig");
      Class<?> util = child.loadClass("org.zeroturnaround.jrebel.jersey2.util.Jersey2Util");
      System.out.println("Jersey2Util in the child: " + (util.getClassLoader() == child) + ", links the child's ResourceConfig: "
          + (util.getMethod("reloadRequired", config) != null) + ", ResourceConfig patched: "
          + child.loadClass(JrResourceConfig.class.getName()).isAssignableFrom(config));
    }
  }
}
