/*
 * Registers integration processors for the request-dispatch classes of several servlet containers
 * and application servers (WebLogic, Jetty, WebSphere, Undertow and Tomcat). preinit installs them
 * only when the root-URL setting is on. checkDependencies refuses the plugin when only broker
 * remoting is configured, and otherwise accepts it if any targeted class resource exists. Both
 * flags are read once, when the class initializes, so later configuration changes are not seen.
 */
package org.zeroturnaround.jrebel.remoting;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.remoting.root.endpoint.jetty.HandlerCollectionCBP;
import org.zeroturnaround.jrebel.remoting.root.endpoint.tomcat.CoyoteAdapterCBP;
import org.zeroturnaround.jrebel.remoting.root.endpoint.weblogic.HttpConnectionHandlerCBP;
import org.zeroturnaround.jrebel.remoting.root.endpoint.websphere.HttpDispatcherLinkCBP;
import org.zeroturnaround.jrebel.remoting.root.endpoint.websphere.WebContainerCBP;
import org.zeroturnaround.jrebel.remoting.root.endpoint.wildfly.PathHandlerCBP;

public class RootRemotingPlugin implements Plugin {

  /**
   * Evaluated once at class initialization, before ROOT_URL, and cached for every
   * checkDependencies call.
   */
  private static final boolean ONLY_BROKER_REMOTING = isOnlyBrokerRemoting();

  private static final String ROOT_URL_KEY = "rebel.remoting.root_url";
  /**
   * Defaults to true when the key is absent, so root-URL patching happens unless explicitly turned
   * off.
   */
  private static final boolean ROOT_URL = ConfigurationFactory.getInstance().getBoolean(ROOT_URL_KEY, true);

  public void preinit() {
    ClassLoader cl = this.getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    if (ROOT_URL) {
      patchRootUrlSupport(cl, integration);
    }
  }

  /**
   * A string array registers one processor for each of the alternative class names, covering both
   * WebLogic classes and both Jetty package lines. Only the WebLogic processor is wrapped with
   * duplicate-patching protection. Some registrations pass this plugin's class loader and others
   * do not.
   */
  void patchRootUrlSupport(ClassLoader cl, Integration integration) {
    integration.addIntegrationProcessor(new String[] {
      "weblogic.servlet.internal.HttpConnectionHandler",
      "weblogic.servlet.internal.MuxableSocketHTTP"
    }, new HttpConnectionHandlerCBP().withDuplicatePatchingProtection());
    integration.addIntegrationProcessor(new String[] {
            "org.mortbay.jetty.handler.HandlerCollection", 
            "org.eclipse.jetty.server.handler.HandlerCollection" 
    }, new HandlerCollectionCBP());
    integration.addIntegrationProcessor(cl, "com.ibm.ws.http.dispatcher.internal.channel.HttpDispatcherLink", new HttpDispatcherLinkCBP());
    integration.addIntegrationProcessor("com.ibm.ws.webcontainer.WebContainer", new WebContainerCBP());
    integration.addIntegrationProcessor(cl, "io.undertow.server.handlers.PathHandler", new PathHandlerCBP());
    integration.addIntegrationProcessor(cl, "org.apache.catalina.connector.CoyoteAdapter", new CoyoteAdapterCBP());
  }

  /**
   * The class names checked here match the ones patched in patchRootUrlSupport, so a new target
   * added there should be added here too, or its server alone will not activate the plugin.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    if (ONLY_BROKER_REMOTING) {
      return false;
    }

    return crs.getClassResource("com.ibm.ws.http.dispatcher.internal.channel.HttpDispatcherLink") != null ||
           crs.getClassResource("com.ibm.ws.webcontainer.WebContainer") != null ||
           crs.getClassResource("io.undertow.server.handlers.PathHandler") != null ||
           crs.getClassResource("org.mortbay.jetty.handler.HandlerCollection") != null ||
           crs.getClassResource("org.eclipse.jetty.server.handler.HandlerCollection") != null ||
           crs.getClassResource("weblogic.servlet.internal.HttpConnectionHandler") != null ||
           crs.getClassResource("weblogic.servlet.internal.MuxableSocketHTTP") != null ||
           crs.getClassResource("org.apache.catalina.connector.CoyoteAdapter") != null;
  }

  public String getId() {
    return "remoting_plugin";
  }

  /**
   * Name, author and website are left null.
   */
  public String getName() {
    return null;
  }

  public String getAuthor() {
    return null;
  }

  public String getDescription() {
    return "Allows using JRebel on a remote machine. Requires a corresponding IDE plugin.";
  }

  public String getWebsite() {
    return null;
  }

  // A configured broker URL disables this plugin unless remoting_plugin is explicitly enabled
  private static boolean isOnlyBrokerRemoting() {
    String brokerUrl = ConfigurationFactory.getInstance().getProperty("rebel.broker.url");
    boolean remotingPlugin = ConfigurationFactory.getInstance().getBoolean("rebel.remoting_plugin");
    // For example, with a broker URL set and rebel.remoting_plugin false this returns true, and
    // the plugin is disabled.
    return brokerUrl != null && !remotingPlugin;
  }

}
