/*
 * Plugin that runs container identification in a daemon thread once the application's main method
 * has been called. During preinit it also registers start-up class processors for Tomcat or Jetty
 * when their launcher is visible to the system class loader. checkDependencies limits the plugin
 * to the system class loader.
 */
package org.zeroturnaround.jrebel.stats.id.container;

import java.net.URL;

import org.zeroturnaround.javarebel.AfterMainCallback;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.stats.startup.jetty9.DeploymentManagerCBP;
import org.zeroturnaround.jrebel.stats.startup.tomcat.HostConfigCBP;
import org.zeroturnaround.jrebel.stats.startup.tomcat.StandardServerStartCBP;

public class ContainerIdentifierPlugin implements Plugin {
  private static final Logger log = LoggerFactory.getLogger("ContainerIdentifier");

  public String getId() {
    return "container_id_plugin";
  }

  public String getName() {
    return null;
  }

  public String getDescription() {
    return null;
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  /**
   * The callback moves the file and class path scanning off the caller's thread, and a daemon
   * thread cannot keep the JVM alive. handleServerStart, by contrast, runs right away during
   * preinit rather than inside the callback.
   */
  public void preinit() {
    // identify the container in a background thread once main has been called
    IntegrationFactory.getInstance().addAfterMainCallback(new AfterMainCallback() {
      public void afterMainCalled() {
        Runnable r = new Runnable() {
          public void run() {
            new ContainerIdentifier().identify();
          }
        };

        Thread t = new Thread(r, "rebel-container-identifier");
        t.setDaemon(true);
        t.start();
      }
    });

    handleServerStart(IntegrationFactory.getInstance());
  }

  /**
   * Registers the start processors of the server whose launcher the system class loader has.
   */
  private void handleServerStart(Integration integration) {
    // Bootstrap is checked first, so a class path holding both Tomcat and Jetty launchers gets
    // only the Tomcat processors.
    if (hasSystemResource("org/apache/catalina/startup/Bootstrap.class")) {
      integration.addIntegrationProcessor("org.apache.catalina.core.StandardServer", new StandardServerStartCBP());
      integration.addIntegrationProcessor("org.apache.catalina.startup.HostConfig", new HostConfigCBP());
    } else if (hasSystemResource("org/eclipse/jetty/start/CommandLineBuilder.class")) {
      integration.addIntegrationProcessor("org.eclipse.jetty.deploy.DeploymentManager", new DeploymentManagerCBP());
    }
  }

  /**
   * Same probe as in ContainerIdentifier, but it does not store the found URL.
   */
  private static boolean hasSystemResource(String name) {
    try {
      URL url = ClassLoader.getSystemResource(name);
      if (url == null) {
        return false;
      }
      log.info("System class loader found a resource '" + name + "' from '" + url + "'.");
      return true;
    } catch (Throwable t) {
      log.error(t);
      return false;
    }
  }

  /**
   * Enables the plugin only when the class loader asking is the system class loader.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return cl == MiscUtil.getSystemClassLoader();
  }

}
