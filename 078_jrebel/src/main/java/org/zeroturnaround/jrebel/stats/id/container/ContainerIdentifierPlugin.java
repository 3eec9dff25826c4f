package org.zeroturnaround.jrebel.stats.id.container;

import java.net.URL;

import org.zeroturnaround.javarebel.AfterMainCallback;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.stats.startup.glassfish.deploy.ApplicationLoaderServiceCBP;
import org.zeroturnaround.jrebel.stats.startup.glassfish.deploy.AutoDeployServiceCBP;
import org.zeroturnaround.jrebel.stats.startup.glassfish.deploy.AutoDeployerV3CBP;
import org.zeroturnaround.jrebel.stats.startup.glassfish.deploy.WebContainerCBP;
import org.zeroturnaround.jrebel.stats.startup.glassfish.deploy.WebContainerStarterCBP;
import org.zeroturnaround.jrebel.stats.startup.jboss4.JBossMainCBP;
import org.zeroturnaround.jrebel.stats.startup.jboss7.BootstrapListenerCBP;
import org.zeroturnaround.jrebel.stats.startup.jboss7.WebConnectorServiceCBP;
import org.zeroturnaround.jrebel.stats.startup.jetty.JettyServerCBP;
import org.zeroturnaround.jrebel.stats.startup.jetty.ServerStartCBP;
import org.zeroturnaround.jrebel.stats.startup.jetty9.DeploymentManagerCBP;
import org.zeroturnaround.jrebel.stats.startup.jetty9.ServerStartJetty9CBP;
import org.zeroturnaround.jrebel.stats.startup.nifi.NiFiServerCBP;
import org.zeroturnaround.jrebel.stats.startup.tomcat.HostConfigCBP;
import org.zeroturnaround.jrebel.stats.startup.tomcat.StandardServerStartCBP;
import org.zeroturnaround.jrebel.stats.startup.virgo.HotDeployerCBP;
import org.zeroturnaround.jrebel.stats.startup.virgo.StartupTrackingRunnableCBP;
import org.zeroturnaround.jrebel.stats.startup.weblogic.ServerLifecycleListenerCBP;
import org.zeroturnaround.jrebel.stats.startup.websphere.WsServerImplCBP;

/**
 * Identifies the container after main runs and registers startup processors for the detected
 * server. It is active only for the system class loader.
 */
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
   * The thread is a daemon, so identification never keeps the JVM alive. The processors below are
   * registered right away during preinit, without waiting for main.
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
   * The three if/else chains are independent, so one JVM can get processors from more than one
   * chain. Inside a chain, at most one branch applies.
   */
  private void handleServerStart(Integration integration) {
    // registers server specific class processors depending on which launcher classes are present

    if (hasSystemResource("org/eclipse/virgo/osgi/launcher/Launcher.class")) {
      integration.addIntegrationProcessor("org.eclipse.virgo.kernel.core.internal.StartupTracker$StartupTrackingRunnable",
                                          new StartupTrackingRunnableCBP());
      integration.addIntegrationProcessor("org.eclipse.virgo.kernel.deployer.hot.HotDeployer", new HotDeployerCBP());
    } else if (hasSystemResource("org/jboss/Main.class")) {
      integration.addIntegrationProcessor("org.jboss.Main", new JBossMainCBP());
    } else if (hasSystemResource("org/jboss/modules/Main.class")) {
      integration.addIntegrationProcessor("org.jboss.as.server.BootstrapListener", new BootstrapListenerCBP());
      integration.addIntegrationProcessor("org.jboss.as.web.WebConnectorService", new WebConnectorServiceCBP());
    }

    if (hasSystemResource("org/apache/catalina/startup/Bootstrap.class")) {
      integration.addIntegrationProcessor("org.apache.catalina.core.StandardServer", new StandardServerStartCBP());
      integration.addIntegrationProcessor("org.apache.catalina.startup.HostConfig", new HostConfigCBP());
    } else if (hasSystemResource("org/mortbay/start/Main.class")) {
      integration.addIntegrationProcessor("org.mortbay.jetty.Server", new JettyServerCBP());
    } else if (hasSystemResource("org/eclipse/jetty/start/CommandLineBuilder.class")) {
      integration.addIntegrationProcessor("org.eclipse.jetty.deploy.DeploymentManager", new DeploymentManagerCBP());
      integration.addIntegrationProcessor("org.eclipse.jetty.server.Server", new ServerStartJetty9CBP());
    } else if (hasSystemResource("org/eclipse/jetty/start/Main.class")) {
      integration.addIntegrationProcessor("org.eclipse.jetty.server.Server", new ServerStartCBP());
    } else if (hasSystemResource("com/sun/enterprise/glassfish/bootstrap/ASMain.class")) {
      // The WebContainerStarter processor is added only when rebel.enable_test_hacks is true. The
      // other GlassFish processors are always added.
      if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
        integration.addIntegrationProcessor("com.sun.enterprise.v3.services.impl.WebContainerStarter", new WebContainerStarterCBP());
      }
      integration.addIntegrationProcessor("org.glassfish.deployment.autodeploy.AutoDeployService", new AutoDeployServiceCBP());
      integration.addIntegrationProcessor("org.glassfish.deployment.autodeploy.AutoDeployer", new AutoDeployerV3CBP());
      integration.addIntegrationProcessor("com.sun.enterprise.web.WebContainer", new WebContainerCBP());
      integration.addIntegrationProcessor("com.sun.enterprise.v3.server.ApplicationLoaderService", new ApplicationLoaderServiceCBP());
    }

    if (hasSystemResource("com/ibm/wsspi/bootstrap/WSPreLauncher.class")) {
      integration.addIntegrationProcessor("com.ibm.ws.runtime.WsServerImpl", new WsServerImplCBP());
    }

    // WebLogic is detected here by appc, not by the weblogic/Server class that ContainerIdentifier
    // checks.
    if (hasSystemResource("weblogic/appc.class")) {
      integration.addIntegrationProcessor("weblogic.t3.srvr.ServerLifecycleListener", new ServerLifecycleListenerCBP());
    }

    if (hasSystemResource("org/apache/nifi/nar/NarClassLoader.class")) {
      integration.addIntegrationProcessor("org.apache.nifi.nar.NarClassLoaders", new NiFiServerCBP());
    }
  }

  /**
   * Unlike the ContainerIdentifier probe, this records no URL. It only logs and answers yes or no.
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
   * Limits the plugin to the system class loader, which is the same loader the resource probes
   * query.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return cl == MiscUtil.getSystemClassLoader();
  }

}
