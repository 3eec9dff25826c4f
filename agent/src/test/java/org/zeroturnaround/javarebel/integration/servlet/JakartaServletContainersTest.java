package org.zeroturnaround.javarebel.integration.servlet;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.agent.AgentProcess;

/**
 * The servlet container integration in jakarta containers: {@link JakartaServer} runs in a child
 * JVM with the test agent (behind the licence check), with the server's jars (target/servers) and
 * no javax.servlet on its class path.
 */
public class JakartaServletContainersTest {

  private static final File SERVERS = new File(System.getProperty("serversDir", "target/servers"));

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Tomcat 10: a remoting request is answered by 067's request listener, others reach the servlet. */
  @Test
  public void tomcatTellsTheRequestListeners() throws Exception {
    assertListenersTold("tomcat", "tomcat10");
  }

  /** Jetty 12 (ee10), the same. */
  @Test
  public void jettyTellsTheRequestListeners() throws Exception {
    assertListenersTold("jetty", "jetty12");
  }

  /** Undertow 2.3, the same. */
  @Test
  public void undertowTellsTheRequestListeners() throws Exception {
    assertListenersTold("undertow", "undertow");
  }

  private void assertListenersTold(String server, String jars) throws Exception {
    try (AgentProcess app = start(classPath(jars), server, tmp.newFolder().getPath(), "")) {
      URL url = new URL("http://localhost:" + port(app) + "/app/page");
      assertEquals("servlet", read(url));
      HttpURLConnection remoting = (HttpURLConnection) url.openConnection();
      remoting.setRequestMethod("POST");
      remoting.setRequestProperty("x-rebel-id", "nosuch");
      assertEquals("ERR_UNKNOWN_REBEL_ID", remoting.getHeaderField("x-rebel-response"));
    }
  }

  /**
   * A Tomcat web application's context answers getRealPath from the web folder of its rebel.xml;
   * getTransparentRealPath gives the container's own path.
   */
  @Test
  public void tomcatContextAnswersRealPathFromRebelXml() throws Exception {
    File web = tmp.newFolder("web");
    File dev = tmp.newFolder("dev");
    write(new File(web, "WEB-INF/classes/rebel.xml"), "<application><web><link target=\"/\"><dir name=\"" + dev + "\"/></link></web></application>");
    write(new File(web, "page.html"), "deployed");
    write(new File(dev, "page.html"), "changed");
    try (AgentProcess app = start(classPath("tomcat10"), "tomcat", web.getPath(), "")) {
      assertEquals(new File(dev, "page.html").getCanonicalPath() + "\n" + new File(web, "page.html").getCanonicalPath(),
          read(new URL("http://localhost:" + port(app) + "/app/realpath")));
    }
  }

  /**
   * Vaadin's route registry initializer (084), started by Tomcat with the application's route
   * class, runs again (onReload) after that class file changes in the running application.
   */
  @Test
  public void routeRegistryInitializerRunsAgainAfterItsRouteIsReloaded() throws Exception {
    assertRoutesReinitialized("tomcat", "tomcat10");
  }

  /** Undertow 2.3, the same. */
  @Test
  public void undertowRouteRegistryInitializerRunsAgainAfterItsRouteIsReloaded() throws Exception {
    assertRoutesReinitialized("undertow", "undertow");
  }

  private void assertRoutesReinitialized(String server, String jars) throws Exception {
    File classes = tmp.newFolder("classes");
    String vaadin = classPath(jars) + File.pathSeparator + classPath("vaadin");
    compileRoute(classes, vaadin, "1");
    try (AgentProcess app = start(classes + File.pathSeparator + vaadin, server, tmp.newFolder().getPath(), "demo.Hello")) {
      port(app);
      app.await("RouteRegistryInitializer is registered", 10);
      compileRoute(classes, vaadin, "2");
      app.await("Reinitialize route info", 30);
    }
  }

  private AgentProcess start(String classPath, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>();
    cmd.add("-Drebel.base=" + tmp.newFolder());
    cmd.add("-Drebel.check_interval=200");
    cmd.add("-cp");
    cmd.add(new File(JakartaServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator + classPath);
    cmd.add(JakartaServer.class.getName());
    for (String arg : args)
      cmd.add(arg);
    return new AgentProcess(cmd.toArray(new String[cmd.size()]));
  }

  private static int port(AgentProcess app) throws InterruptedException {
    String line = app.await("port ", 60);
    return Integer.parseInt(line.substring(line.indexOf("port ") + 5).trim());
  }

  /** The jars of a folder of target/servers. */
  private static String classPath(String folder) {
    StringBuilder cp = new StringBuilder();
    for (File jar : new File(SERVERS, folder).listFiles())
      cp.append(cp.length() > 0 ? File.pathSeparator : "").append(jar);
    return cp.toString();
  }

  /** Compiles the route class demo.Hello into the folder; a class file that was there is dated two seconds later. */
  private void compileRoute(File classes, String classPath, String value) throws Exception {
    File source = new File(tmp.getRoot(), "src/demo/Hello.java");
    write(source, "package demo; @com.vaadin.flow.router.Route(\"hello\") public class Hello extends com.vaadin.flow.component.Component {"
        + " public String value() { return \"" + value + "\"; } }");
    File classFile = new File(classes, "demo/Hello.class");
    long before = classFile.lastModified();
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp", classPath, source.getPath()));
    if (before != 0)
      classFile.setLastModified(Math.max(classFile.lastModified(), before) + 2000);
  }

  private static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(URL url) throws Exception {
    try (Scanner s = new Scanner(url.openStream(), "UTF-8")) {
      return s.useDelimiter("\\A").next();
    }
  }
}
