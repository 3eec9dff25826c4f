package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;

/**
 * Hooks the servlet containers' request handling, so the
 * {@link org.zeroturnaround.javarebel.RequestListener}s are told about each request.
 */
public class ServletContainerPlugin implements Plugin {

  static final String JETTY_CONTEXT_HANDLER = "org.eclipse.jetty.server.handler.ContextHandler";
  static final String TOMCAT_FILTER_CHAIN = "org.apache.catalina.core.ApplicationFilterChain";
  static final String WEBSPHERE_WEB_APP = "com.ibm.ws.webcontainer.webapp.WebApp";
  /** WebSphere's and Liberty's launchers, found on the system class path where its web app isn't. */
  static final String[] WEBSPHERE_LAUNCHERS = { "com.ibm.wsspi.bootstrap.WSPreLauncher", "com.ibm.ws.kernel.boot.Launcher" };

  public void preinit() {
    IntegrationFactory.getInstance().addIntegrationProcessor(JETTY_CONTEXT_HANDLER, new JettyContextHandlerCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(TOMCAT_FILTER_CHAIN, new TomcatFilterChainCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor(WEBSPHERE_WEB_APP, new WebSphereWebAppCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource(JETTY_CONTEXT_HANDLER) != null || crs.getClassResource(TOMCAT_FILTER_CHAIN) != null
        || crs.getClassResource(WEBSPHERE_LAUNCHERS[0]) != null || crs.getClassResource(WEBSPHERE_LAUNCHERS[1]) != null;
  }

  public String getId() {
    return "servlet_container_plugin";
  }

  public String getName() {
    return "Servlet container request integration";
  }

  public String getDescription() {
    return "Tells the request listeners about each HTTP request that the servlet container hands to an application.";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
