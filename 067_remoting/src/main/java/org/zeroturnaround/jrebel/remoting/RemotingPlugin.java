/*
 * Sets up JRebel remoting support. preinit installs the remoting integration, a request listener,
 * a module finder and a class processor for Tomcat's AuthenticatorBase. checkDependencies enables
 * the plugin only when a servlet API is on the class path. The other getters supply metadata, and
 * five of them return null.
 */
package org.zeroturnaround.jrebel.remoting;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.remoting.RemotingIntegrationFactory;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingIntegrationImpl;
import org.zeroturnaround.jrebel.remoting.endpoint.RemotingRequestListener;

public class RemotingPlugin implements Plugin {

  public void preinit() {
    // The plugin's own class loader is passed to the named-class processor registration below.
    final ClassLoader cl = this.getClass().getClassLoader();

    Integration integration = IntegrationFactory.getInstance();
    RequestIntegration requestIntegration = RequestIntegrationFactory.getInstance();

    // The shared factory instance is set here, before the listener and processors are registered.
    RemotingIntegrationFactory.setInstance(new RemotingIntegrationImpl());
    requestIntegration.addRequestListener(new RemotingRequestListener());
    integration.addIntegrationProcessor(new RemotingModuleFinder(), false);
    integration.addIntegrationProcessor(cl, "org.apache.catalina.authenticator.AuthenticatorBase", new AuthenticatorBaseCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource resourceSource) {
    // The check succeeds if either the jakarta or the javax ServletContext resource is found, so
    // both servlet API namespaces qualify, and it fails only if neither is present.
    return resourceSource.getClassResource("jakarta.servlet.ServletContext") != null ||
            resourceSource.getClassResource("javax.servlet.ServletContext") != null;
  }

  public String getAuthor() {
    return null;
  }

  public String getDescription() {
    return "Allows using JRebel on a remote machine. Requires a corresponding IDE plugin.";
  }

  public String getId() {
    // Fixed identifier of this plugin, distinct from the human-readable description above.
    return "remoting_plugin";
  }

  public String getName() {
    return null;
  }

  public String getSupportedVersions() {
    return null;
  }

  public String getTestedVersions() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

}
