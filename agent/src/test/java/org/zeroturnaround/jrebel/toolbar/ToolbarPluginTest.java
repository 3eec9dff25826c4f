package org.zeroturnaround.jrebel.toolbar;

import static org.junit.Assert.*;

import java.io.FileNotFoundException;
import java.net.*;
import java.util.*;

import javax.servlet.http.*;

import org.junit.Test;
import org.zeroturnaround.javarebel.*;
import org.zeroturnaround.javarebel.agent.*;

public class ToolbarPluginTest {

  public static class Page extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
      resp.setContentType("text/html");
      resp.getWriter().print("<html><body>page</body></html>");
    }
  }

  /** The agent starts the toolbar; Jetty, patched, hands it each request, yet the licence and expiry checks keep it out. */
  @Test
  public void expiredToolbarLeavesPagesAlone() throws Exception {
    java.lang.reflect.Method killDate = ToolbarRequestListener.class.getDeclaredMethod("checkKillDate");
    killDate.setAccessible(true);
    assertEquals(false, killDate.invoke(new ToolbarRequestListener(null)));
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    assertNotNull(DiagnosticsInfoManagerFactory.getInstance().getProvider("sessionData", getClass().getClassLoader()));
    Object jetty = startJetty(new PatchingClassLoader(integration, jettyJars()), Page.class);
    Class<?> server = jetty.getClass();
    try {
      URI root = (URI) server.getMethod("getURI").invoke(jetty);
      int before = RequestInfoManagerFactory.getInstance().getAllRequests().size();
      assertEquals("<html><body>page</body></html>", new Scanner(root.resolve("/app/page").toURL().openStream()).useDelimiter("\\A").next());
      assertEquals(before + 1, RequestInfoManagerFactory.getInstance().getAllRequests().size()); // seen by the patched Jetty
      try {
        root.resolve("/app/" + ToolbarRuntime.REQUEST_KEY + "/updates").toURL().openStream();
        fail("the toolbar answered");
      }
      catch (FileNotFoundException notConsumed) {
      }
    }
    finally {
      server.getMethod("stop").invoke(jetty);
    }
  }

  public static class Track extends HttpServlet {
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
      new org.zeroturnaround.jrebel.toolbar.components.TrackingComponent().handle(req, resp, new String[] { "track" });
    }
  }

  /** A tracking event whose duration is no number fails in the component: the client gets 500, not a success. */
  @Test
  public void failingComponentAnswers500() throws Exception {
    Object jetty = startJetty(getClass().getClassLoader(), Track.class);
    Class<?> server = jetty.getClass();
    try {
      URI root = (URI) server.getMethod("getURI").invoke(jetty);
      HttpURLConnection post = (HttpURLConnection) root.resolve("/app/page?event=click&duration=long").toURL().openConnection();
      post.setRequestMethod("POST");
      assertEquals(500, post.getResponseCode());
    }
    finally {
      server.getMethod("stop").invoke(jetty);
    }
  }

  /** The jars of Jetty's server and servlet handler, and those of the classes named. */
  static URL[] jettyJars(String... classNames) {
    List<URL> jars = new ArrayList<URL>();
    for (String c : classNames)
      jars.add(PatchingClassLoader.locationOf(c));
    for (String c : new String[] { "org.eclipse.jetty.server.Server", "org.eclipse.jetty.servlet.ServletHandler",
        "org.eclipse.jetty.security.SecurityHandler", "org.eclipse.jetty.http.HttpField", "org.eclipse.jetty.io.EndPoint",
        "org.eclipse.jetty.util.Callback" })
      jars.add(PatchingClassLoader.locationOf(c));
    return jars.toArray(new URL[0]);
  }

  /** Starts Jetty, loaded by cl, on a free port with the servlet at /app/page. */
  static Object startJetty(ClassLoader cl, Class<?> servlet) throws Exception {
    Class<?> server = cl.loadClass("org.eclipse.jetty.server.Server");
    Object jetty = server.getConstructor(int.class).newInstance(0);
    Class<?> context = cl.loadClass("org.eclipse.jetty.servlet.ServletContextHandler");
    Object app = context.getConstructor().newInstance();
    context.getMethod("setContextPath", String.class).invoke(app, "/app");
    context.getMethod("addServlet", Class.class, String.class).invoke(app, servlet, "/page");
    server.getMethod("setHandler", cl.loadClass("org.eclipse.jetty.server.Handler")).invoke(jetty, app);
    server.getMethod("start").invoke(jetty);
    return jetty;
  }
}
