package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;

/**
 * Hooks the servlet containers' request handling, so the
 * {@link org.zeroturnaround.javarebel.RequestListener}s are told about each request; makes their
 * servlet contexts {@link org.zeroturnaround.javarebel.RebelServletContext}s and runs their
 * {@link org.zeroturnaround.javarebel.RebelServletContainerInitializer}s again after a reload.
 */
public class ServletContainerPlugin implements Plugin {

  static final String JETTY_CONTEXT_HANDLER = "org.eclipse.jetty.server.handler.ContextHandler";
  static final String JETTY_MAPPED_SERVLET = "org.eclipse.jetty.ee10.servlet.ServletHandler$MappedServlet";
  static final String TOMCAT_FILTER_CHAIN = "org.apache.catalina.core.ApplicationFilterChain";
  static final String UNDERTOW_INITIAL_HANDLER = "io.undertow.servlet.handlers.ServletInitialHandler";
  static final String WEBSPHERE_WEB_APP = "com.ibm.ws.webcontainer.webapp.WebApp";
  /**
   * The launchers of WebSphere, Liberty, GlassFish, Payara Micro and WildFly, found on the system
   * class path where their web containers aren't.
   */
  static final String[] LAUNCHERS = { "com.ibm.wsspi.bootstrap.WSPreLauncher", "com.ibm.ws.kernel.boot.Launcher",
      "com.sun.enterprise.glassfish.bootstrap.ASMain", "fish.payara.micro.PayaraMicro", "org.jboss.modules.Main" };

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(JETTY_CONTEXT_HANDLER, new JettyContextHandlerCBP());
    integration.addIntegrationProcessor(JETTY_MAPPED_SERVLET, new JettyMappedServletCBP());
    integration.addIntegrationProcessor(TOMCAT_FILTER_CHAIN, new TomcatFilterChainCBP());
    integration.addIntegrationProcessor(UNDERTOW_INITIAL_HANDLER, new UndertowServletInitialHandlerCBP());
    integration.addIntegrationProcessor(WEBSPHERE_WEB_APP, new WebSphereWebAppCBP());

    integration.addIntegrationProcessor(new String[] { "org.apache.catalina.core.ApplicationContext",
        "org.eclipse.jetty.server.handler.ContextHandler$Context",
        "org.eclipse.jetty.ee10.servlet.ServletContextHandler$ServletContextApi", "io.undertow.servlet.spec.ServletContextImpl" },
        new ServletContextCBP(true));
    integration.addIntegrationProcessor("org.apache.catalina.core.ApplicationContextFacade", new ServletContextCBP(false));

    integration.addIntegrationProcessor("org.apache.catalina.core.StandardContext", new ServletContainerInitializerCBP("startInternal"));
    integration.addIntegrationProcessor(new String[] { "org.eclipse.jetty.servlet.ServletContainerInitializerHolder",
        "org.eclipse.jetty.ee10.servlet.ServletContainerInitializerHolder", "org.eclipse.jetty.servlet.ServletContextHandler$Initializer" },
        new ServletContainerInitializerCBP("doStart"));
    integration.addIntegrationProcessor("org.eclipse.jetty.plus.annotation.ContainerInitializer", new ServletContainerInitializerCBP("callStartup"));
    integration.addIntegrationProcessor("io.undertow.servlet.core.DeploymentManagerImpl$1", new ServletContainerInitializerCBP("call"));
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    if (crs.getClassResource(JETTY_CONTEXT_HANDLER) != null || crs.getClassResource(JETTY_MAPPED_SERVLET) != null
        || crs.getClassResource(TOMCAT_FILTER_CHAIN) != null || crs.getClassResource(UNDERTOW_INITIAL_HANDLER) != null)
      return true;
    for (String name : LAUNCHERS) {
      if (crs.getClassResource(name) != null)
        return true;
    }
    return false;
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
