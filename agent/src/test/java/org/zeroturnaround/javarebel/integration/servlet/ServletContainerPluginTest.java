package org.zeroturnaround.javarebel.integration.servlet;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import javax.servlet.Servlet;
import javax.servlet.http.*;

import org.junit.Test;
import org.zeroturnaround.javarebel.*;
import org.zeroturnaround.javarebel.agent.*;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.http.HttpServletRequestWrapper;

public class ServletContainerPluginTest {

  public static class Page extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
      resp.getWriter().print("servlet " + req.getHeader("X-Test"));
    }
  }

  /** Tomcat hands each request to the listeners: one answers a request itself, one wraps another. */
  @Test
  public void tellsTheListenersAboutTomcatRequests() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    RequestListener listener = new RequestListenerAdapter() {
      public boolean rawRequest(Object context, Object req, Object resp) throws Exception {
        RebelHttpServletRequest request = (RebelHttpServletRequest) req;
        if (request.getRequestURI().endsWith("/answered")) {
          ((HttpServletResponse) resp).getWriter().print("listener");
          return true;
        }
        request.addRebelWrapper(new HttpServletRequestWrapper() {
          public String getHeader(String value, String name) {
            return "X-Test".equals(name) ? "wrapped" : value;
          }
        });
        return false;
      }
    };
    RequestIntegrationFactory.getInstance().addRequestListener(listener);
    String[] jars = { "org.apache.catalina.startup.Tomcat", "org.apache.tomcat.util.IntrospectionUtils",
        "org.apache.coyote.Adapter", "org.apache.juli.logging.Log", "org.apache.tomcat.InstanceManager",
        "org.apache.tomcat.jni.Library", "org.apache.tomcat.util.scan.StandardJarScanner" };
    URL[] urls = new URL[jars.length];
    for (int i = 0; i < jars.length; i++)
      urls[i] = PatchingClassLoader.locationOf(jars[i]);
    ClassLoader cl = new PatchingClassLoader(integration, urls);
    String base = Files.createTempDirectory("tomcat").toString();
    Class<?> tomcatClass = cl.loadClass("org.apache.catalina.startup.Tomcat");
    Object tomcat = tomcatClass.getConstructor().newInstance();
    tomcatClass.getMethod("setBaseDir", String.class).invoke(tomcat, base);
    tomcatClass.getMethod("setPort", int.class).invoke(tomcat, 0);
    Object app = tomcatClass.getMethod("addContext", String.class, String.class).invoke(tomcat, "/app", new File(base).getAbsolutePath());
    tomcatClass.getMethod("addServlet", String.class, String.class, Servlet.class).invoke(tomcat, "/app", "page", new Page());
    cl.loadClass("org.apache.catalina.Context").getMethod("addServletMappingDecoded", String.class, String.class).invoke(app, "/*", "page");
    Object connector = tomcatClass.getMethod("getConnector").invoke(tomcat);
    tomcatClass.getMethod("start").invoke(tomcat);
    try {
      int port = (Integer) connector.getClass().getMethod("getLocalPort").invoke(connector);
      assertEquals("servlet wrapped", read(new URL("http://localhost:" + port + "/app/page")));
      assertEquals("listener", read(new URL("http://localhost:" + port + "/app/answered")));
    }
    finally {
      tomcatClass.getMethod("stop").invoke(tomcat);
      RequestIntegrationFactory.getInstance().removeRequestListener(listener);
    }
  }

  private static String read(URL url) throws java.io.IOException {
    return new Scanner(url.openStream()).useDelimiter("\\A").next();
  }
}
