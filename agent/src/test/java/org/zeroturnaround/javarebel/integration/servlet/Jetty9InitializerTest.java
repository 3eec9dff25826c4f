package org.zeroturnaround.javarebel.integration.servlet;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.tools.ToolProvider;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.agent.AgentProcess;

/**
 * Jetty 9.4 (javax): {@link #main} runs in a child JVM with the test agent (behind the licence
 * check) a web application whose {@link Initializer} Jetty starts with the class demo.Hello, as its
 * annotation scan hands them on; after that class file changes, the initializer runs again.
 */
public class Jetty9InitializerTest {

  /** Prints the classes it is started and run again with. */
  public static class Initializer implements ServletContainerInitializer, RebelServletContainerInitializer {
    public void onStartup(Set<Class<?>> classes, ServletContext ctx) {
      System.out.println("onStartup " + classes);
    }

    public void onReload(Set<Class<?>> classes, RebelServletContext ctx) {
      System.out.println("onReload " + classes);
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void initializerRunsAgainAfterItsClassIsReloaded() throws Exception {
    File classes = tmp.newFolder("classes");
    compile(classes, "1");
    try (AgentProcess app = new AgentProcess("-Drebel.base=" + tmp.newFolder(), "-Drebel.check_interval=200", "-cp",
        classes + File.pathSeparator + System.getProperty("java.class.path"), getClass().getName(), tmp.newFolder().getPath())) {
      app.await("Initializer is registered", 60);
      compile(classes, "2");
      app.await("onReload [class demo.Hello]", 30);
    }
  }

  /** Compiles demo.Hello into the folder; a class file that was there is dated two seconds later. */
  private void compile(File classes, String value) throws Exception {
    File source = new File(tmp.getRoot(), "src/demo/Hello.java");
    source.getParentFile().mkdirs();
    Files.write(source.toPath(), ("package demo; public class Hello { public String value() { return \"" + value + "\"; } }")
        .getBytes(StandardCharsets.UTF_8));
    File classFile = new File(classes, "demo/Hello.class");
    long before = classFile.lastModified();
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), source.getPath()));
    if (before != 0)
      classFile.setLastModified(Math.max(classFile.lastModified(), before) + 2000);
  }

  /** Starts Jetty on a free port with a web application of the folder args[0]. */
  public static void main(String[] args) throws Exception {
    Server server = new Server(0);
    WebAppContext webapp = new WebAppContext(args[0], "/app");
    ContainerInitializer initializer = new ContainerInitializer(new Initializer(), new Class<?>[0]);
    initializer.addApplicableTypeName("demo.Hello");
    webapp.setAttribute("org.eclipse.jetty.containerInitializers", Collections.singletonList(initializer));
    webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
    server.setHandler(webapp);
    server.start();
    Thread.sleep(Long.MAX_VALUE);
  }
}
