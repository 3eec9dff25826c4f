package org.zeroturnaround.javarebel.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.ResType;

/**
 * The Tomcat 9 distribution with the agent, and a web application with Jasypt in WEB-INF/lib: the
 * plug-ins turn on for the loader that holds their framework, and their classes link there.
 */
public class TomcatWebAppTest {

  private static final String SERVLET = "package shop;\n"
      + "public class PasswordServlet extends javax.servlet.http.HttpServlet {\n"
      + "  protected void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws java.io.IOException {\n"
      + "    org.jasypt.encryption.pbe.config.SimplePBEConfig config = new org.jasypt.encryption.pbe.config.SimplePBEConfig();\n"
      + "    config.setPassword(\"secret\");\n"
      + "    config.cleanPassword();\n"
      + "    resp.getWriter().print(\"password \" + config.getPassword());\n"
      + "  }\n"
      + "}\n";

  private static final String WEB_XML = "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">\n"
      + "  <servlet><servlet-name>password</servlet-name><servlet-class>shop.PasswordServlet</servlet-class></servlet>\n"
      + "  <servlet-mapping><servlet-name>password</servlet-name><url-pattern>/password</url-pattern></servlet-mapping>\n"
      + "</web-app>\n";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void pluginsStartForTomcatsLoaderAndTheWebAppsRemotingUploadsAndJasyptIsPatchedInTheApp() throws Exception {
    try (TomcatServer tomcat = new TomcatServer()) {
      File app = new File(tomcat.webapps(), "shop");
      File jasypt = new File(PatchingClassLoader.locationOf("org.jasypt.encryption.pbe.config.SimplePBEConfig").toURI());
      compileWebApp(app, jasypt);

      AgentProcess out = tomcat.start("-Drebel.remoting_password=secret");
      out.await("Plug-in remoting_plugin enabled for java.net.URLClassLoader", 5);
      out.await("Plug-in servlet_container_plugin enabled for java.net.URLClassLoader", 5);

      File web = tmp.newFolder("web");
      write(new File(web, "one.txt"), "one");
      write(new File(web, "pkg/two.txt"), "two");
      Configuration conf = new Configuration("shop-ide", Collections.<Dir>emptyList(),
          Arrays.asList(new Link(Arrays.asList(new Dir(web, ResType.web, null)))));
      RemoteServerConfiguration server = new RemoteServerConfiguration("tomcat", tomcat.url("shop/").toURI(), "secret");
      Transaction transaction = new Transaction(new Project("shop", conf, Arrays.asList(server), null), server);
      transaction.synchronize();
      assertNull(transaction.getException());
      assertEquals("one", read(tomcat.url("shop/one.txt")));
      assertEquals("two", read(tomcat.url("shop/pkg/two.txt")));

      assertEquals("password secret", read(tomcat.url("shop/password")));
      out.await("Plug-in jasypt_plugin enabled for org.apache.catalina.loader.ParallelWebappClassLoader", 5);
      out.await("Processed org.jasypt.encryption.pbe.config.SimplePBEConfig with org.zeroturnaround.jrebel.integration.jasypt.cbp.SimplePBEConfigCBP", 5);
    }
  }

  /** The web application: a servlet compiled against Tomcat's servlet API and Jasypt, Jasypt in WEB-INF/lib, a rebel-remote.xml. */
  private void compileWebApp(File app, File jasypt) throws Exception {
    File classes = new File(app, "WEB-INF/classes");
    File source = new File(tmp.newFolder("src", "shop"), "PasswordServlet.java");
    write(source, SERVLET);
    write(new File(app, "WEB-INF/web.xml"), WEB_XML);
    write(new File(classes, "rebel-remote.xml"), "<rebel-remote><id>shop-ide</id></rebel-remote>");
    classes.mkdirs();
    String classPath = new File(TomcatServer.HOME, "lib/servlet-api.jar") + File.pathSeparator + jasypt;
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, "-d", classes.getPath(), source.getPath()));
    new File(app, "WEB-INF/lib").mkdirs();
    Files.copy(jasypt.toPath(), new File(app, "WEB-INF/lib/" + jasypt.getName()).toPath());
  }

  private static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(URL url) throws Exception {
    return new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
  }
}
