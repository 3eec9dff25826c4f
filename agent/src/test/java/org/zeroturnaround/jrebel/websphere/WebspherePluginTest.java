package org.zeroturnaround.jrebel.websphere;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.agent.Agent;

public class WebspherePluginTest {

  /**
   * WebSphere is served by no registry and every class the plug-in patches is WebSphere's, so the
   * processors can't run on a real class here. What decides the start can: the plug-in answers
   * only for the system class loader, and there only where a WAS or Liberty launcher is found.
   */
  @Test
  public void startsForSystemLoaderWithLauncher() {
    Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    ClassLoader system = ClassLoader.getSystemClassLoader();
    WebspherePlugin plugin = new WebspherePlugin();

    assertTrue(plugin.checkDependencies(system, found("com.ibm.ws.kernel.boot.Launcher")));
    assertTrue(plugin.checkDependencies(system, found("com.ibm.wsspi.bootstrap.WSPreLauncher")));
    assertFalse(plugin.checkDependencies(system, found("com.ibm.ws.Other")));
    assertFalse(plugin.checkDependencies(new URLClassLoader(new URL[0], system), found("com.ibm.ws.kernel.boot.Launcher")));
  }

  private static ClassResourceSource found(final String className) {
    return new ClassResourceSource() {
      public Resource getClassResource(String name) {
        return !name.equals(className) ? null : new Resource() {
          public byte[] getBytes() {
            return new byte[0];
          }

          public long lastModified() {
            return 0;
          }

          public URL toURL() {
            return null;
          }
        };
      }
    };
  }
}
