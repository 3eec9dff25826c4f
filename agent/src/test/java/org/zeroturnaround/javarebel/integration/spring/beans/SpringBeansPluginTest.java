package org.zeroturnaround.javarebel.integration.spring.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.agent.AgentProcess;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * The Spring side of the agent core: a class reload reloads the beans of the bean factories that
 * Spring's application contexts create, and tells the Spring-family plug-ins.
 */
public class SpringBeansPluginTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static final String INTEGRATION_XML = "<beans xmlns='http://www.springframework.org/schema/beans'"
      + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:int='http://www.springframework.org/schema/integration'"
      + " xsi:schemaLocation='http://www.springframework.org/schema/beans https://www.springframework.org/schema/beans/spring-beans.xsd"
      + " http://www.springframework.org/schema/integration https://www.springframework.org/schema/integration/spring-integration.xsd"
      + " http://camel.apache.org/schema/spring http://camel.apache.org/schema/spring/camel-spring.xsd'>"
      + "<int:gateway id='greeter' service-interface='demo.Greeter' default-request-channel='upper'/>"
      + "<int:channel id='upper'/><int:channel id='lower'/>"
      + "<int:service-activator input-channel='upper' ref='upperHandler' method='handle'/>"
      + "<int:service-activator input-channel='lower' ref='lowerHandler' method='handle'/>"
      + "<bean id='upperHandler' class='demo.Upper'/><bean id='lowerHandler' class='demo.Lower'/>"
      + "<bean id='routes' class='demo.Routes'/>"
      + "<camelContext id='camel' xmlns='http://camel.apache.org/schema/spring'><routeBuilder ref='routes'/></camelContext>"
      + "</beans>";

  static final String METRO_XML = "<beans xmlns='http://www.springframework.org/schema/beans'"
      + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
      + " xsi:schemaLocation='http://www.springframework.org/schema/beans https://www.springframework.org/schema/beans/spring-beans.xsd'>"
      + "<bean id='helloService' class='demo.HelloService'/>"
      + "<bean id='hello' class='com.sun.xml.ws.transport.http.servlet.SpringBinding'><property name='url' value='/hello'/>"
      + "<property name='service'><bean class='org.jvnet.jax_ws_commons.spring.SpringService'><property name='bean' ref='helloService'/></bean></property>"
      + "</bean></beans>";

  static String handler(String name, String body) {
    return "package demo; public class " + name + " { public String handle(String s) { return " + body + "; } }";
  }

  static String routes(String version) {
    return "package demo; public class Routes extends org.apache.camel.builder.RouteBuilder { public void configure() {"
        + " from(\"direct:greet\").routeId(\"greet\").transform(simple(\"route " + version + " ${body}\")); } }";
  }

  static String helloService(String greeting) {
    return "package demo; @javax.jws.WebService public class HelloService { public String hello(String name) { return \""
        + greeting + " \" + name; } }";
  }

  /**
   * Compiles the sources (class name, source, ...) against the test class path, then moves the class
   * files into the folder at once (so a reload check sees them together), dated two seconds later
   * than those they replace, so a change shows.
   */
  static void compile(File out, String... classesAndSources) throws Exception {
    File staged = Files.createTempDirectory(out.getParentFile().toPath(), "staged").toFile();
    List<String> args = new ArrayList<String>();
    args.add("-d");
    args.add(staged.getPath());
    args.add("-cp");
    args.add(out.getPath() + File.pathSeparator + System.getProperty("java.class.path"));
    long later = 0;
    for (int i = 0; i < classesAndSources.length; i += 2) {
      String path = classesAndSources[i].replace('.', '/');
      File java = new File(out.getParentFile(), "src/" + path + ".java");
      java.getParentFile().mkdirs();
      Files.write(java.toPath(), classesAndSources[i + 1].getBytes(StandardCharsets.UTF_8));
      args.add(java.getPath());
      later = Math.max(later, new File(out, path + ".class").lastModified() + 2000);
    }
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    for (int i = 0; i < classesAndSources.length; i += 2) {
      String path = classesAndSources[i].replace('.', '/') + ".class";
      if (later > 2000)
        new File(staged, path).setLastModified(later);
      new File(out, path).getParentFile().mkdirs();
      Files.move(new File(staged, path).toPath(), new File(out, path).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * 053, 072, 023 in one application: the gateway's service interface (now routing to the other
   * channel) and that channel's handler class change, and the gateway and endpoint restart and
   * answer anew; the Metro endpoint class changes, and WSReloader, which the bean events reach
   * through BeanEventTracker, rebuilds the servlet adapters; the Camel route builder changes, and
   * its new route runs.
   */
  @Test
  public void changedClassesReloadTheirBeans() throws Exception {
    File classes = tmp.newFolder("classes");
    Files.write(new File(classes, "integration.xml").toPath(), INTEGRATION_XML.getBytes(StandardCharsets.UTF_8));
    Files.write(new File(classes, "metro.xml").toPath(), METRO_XML.getBytes(StandardCharsets.UTF_8));
    compile(classes, "demo.Greeter", "package demo; public interface Greeter { String greet(String name); }",
        "demo.Upper", handler("Upper", "s.toUpperCase()"), "demo.Lower", handler("Lower", "s.toLowerCase()"),
        "demo.Routes", routes("v1"), "demo.HelloService", helloService("Hello"));
    try (AgentProcess app = new AgentProcess("-Drebel.check_interval=200", "-Drebel.base=" + tmp.newFolder("home"),
        "-cp", classes + File.pathSeparator + System.getProperty("java.class.path"), SpringBeansApp.class.getName())) {
      app.await("greet=HELLO route=route v1 x ws=first", 60);
      compile(classes, "demo.Greeter", "package demo; public interface Greeter {"
          + " @org.springframework.integration.annotation.Gateway(requestChannel = \"lower\") String greet(String name); }",
          "demo.Lower", handler("Lower", "s.toLowerCase() + \"!\""), "demo.Routes", routes("v2"),
          "demo.HelloService", helloService("Hi"));
      app.await("greet=hello! route=route v2 x ws=rebuilt", 60);
      app.await("Restarting gateway", 1);
      app.await("Restarting endpoint", 1);
      app.await("reloading metro bindings", 1);
    }
  }

  /** A thread that holds SPRING_RELOAD_BLOCK reloads classes without the pass; without it, the pass runs. */
  @Test
  public void noPassWhileTheReloadBlockIsHeld() throws Exception {
    File classes = tmp.newFolder("classes");
    compile(classes, "demo.Bean", "package demo; public class Bean { }");
    Class<?> bean = new URLClassLoader(new URL[] { classes.toURI().toURL() }, getClass().getClassLoader()).loadClass("demo.Bean");
    Reloader reloader = ReloaderFactory.getInstance();
    JrDefaultListableBeanFactory factory = new JrDefaultListableBeanFactory();
    factory.registerBeanDefinition("bean", new RootBeanDefinition(bean));
    Object first = factory.getBean("bean");
    reloader.checkAndReload(bean);

    compile(classes, "demo.Bean", "package demo; public class Bean { public String toString() { return \"2\"; } }");
    MonitorUtil.enter(JrBeanReloader.RELOAD_BLOCK_KEY);
    try {
      assertTrue(reloader.checkAndReload(bean));
    }
    finally {
      MonitorUtil.exit(JrBeanReloader.RELOAD_BLOCK_KEY);
    }
    assertSame(first, factory.getBean("bean"));

    compile(classes, "demo.Bean", "package demo; public class Bean { public String toString() { return \"3\"; } }");
    assertTrue(reloader.checkAndReload(bean));
    assertNotSame(first, factory.getBean("bean"));
  }
}
