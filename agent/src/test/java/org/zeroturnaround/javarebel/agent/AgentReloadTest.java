package org.zeroturnaround.javarebel.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationListener;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationServer;

/**
 * The reload check through the agent's real start: a child JVM with the test agent jar runs an
 * application from class folders; the test changes class files and the application runs the new
 * code without a restart.
 */
public class AgentReloadTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Compiles the class from its source into the folder; a class file that was there is dated two
   * seconds later, as a changed one.
   */
  static void compile(File out, String classPath, String className, String source) throws Exception {
    File java = new File(out.getParentFile(), "src/" + className.replace('.', '/') + ".java");
    java.getParentFile().mkdirs();
    Files.write(java.toPath(), source.getBytes(StandardCharsets.UTF_8));
    File classFile = new File(out, className.replace('.', '/') + ".class");
    long before = classFile.lastModified();
    out.mkdirs();
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(), "-cp", classPath, java.getPath()));
    if (before != 0)
      classFile.setLastModified(Math.max(classFile.lastModified(), before) + 2000);
  }

  static String valueClass(String name, String value) {
    return "package demo; public class " + name + " { public static String get() { return \"" + value + "\"; } }";
  }

  /**
   * A class of a class path folder and a class of the folder that the rebel.xml of the class path
   * names (over a stale copy in the class path) are reloaded when their files change, from the
   * check thread; the IDE's notification server hears the agent start, the rebel.xml used and the
   * reload.
   */
  @Test
  public void changedClassFilesAreReloaded() throws Exception {
    File cp = new File(dir.getRoot(), "cp/classes");
    File out = new File(dir.getRoot(), "out/classes");
    compile(cp, "", "demo.A", valueClass("A", "a1"));
    compile(cp, "", "demo.B", valueClass("B", "stale"));
    compile(out, "", "demo.B", valueClass("B", "b1"));
    compile(cp, cp.getPath(), "demo.Main", "package demo; public class Main { public static void main(String[] args) throws Exception {"
        + " while (true) { System.out.println(\"value \" + A.get() + \" \" + B.get()); Thread.sleep(100); } } }");
    Files.write(new File(cp, "rebel.xml").toPath(), ("<application><classpath><dir name=\"" + out.getAbsolutePath()
        + "\"/></classpath></application>").getBytes(StandardCharsets.UTF_8));

    Set<IDENotificationType> heard = Collections.newSetFromMap(new ConcurrentHashMap<IDENotificationType, Boolean>());
    NotificationListener listener = (type, level, title, message) -> heard.add(type);
    NotificationServer.addListener(listener);
    NotificationServer server = NotificationServer.getInstance("reload-test");
    server.start();
    try {
      String url = null;
      for (int i = 0; i < 100 && url == null; i++, Thread.sleep(50))
        url = server.getNotificationUrl();
      assertNotNull("notification server listens", url);
      try (AgentProcess app = new AgentProcess("-Drebel.check_interval=200", "-Drebel.notification.url=" + url,
          "-Drebel.base=" + dir.newFolder("home"), "-cp", cp.getPath(), "demo.Main")) {
        app.await("value a1 b1", 30);
        compile(cp, "", "demo.A", valueClass("A", "a2"));
        compile(out, "", "demo.B", valueClass("B", "b2"));
        app.await("value a2 b2", 30);
        app.await("Reloading class 'demo.A'", 5);
        app.await("Reloading class 'demo.B'", 5);
      }
      for (int i = 0; i < 100 && heard.size() < 3; i++)
        Thread.sleep(50);
      assertEquals(EnumSet.of(IDENotificationType.STARTED_CALLBACK, IDENotificationType.CONFIGURED_CALLBACK, IDENotificationType.RELOAD_CALLBACK), heard);
    }
    finally {
      server.stop();
      NotificationServer.removeListener(listener);
    }
  }

  /**
   * A plug-in's reload listener fired by a real reload: the application asks Springfox's caching
   * model provider (patched by the Springfox plug-in) for the model of its class; once the class file
   * changes, the cached model is evicted and the provider asks its delegate again.
   */
  @Test
  public void reloadEvictsSpringfoxModel() throws Exception {
    StringBuilder libs = new StringBuilder();
    for (String name : new String[] { "springfox.documentation.schema.CachingModelProvider", "springfox.documentation.spi.schema.contexts.ModelContext",
        "springfox.documentation.service.Documentation", "com.google.common.base.Optional", "com.fasterxml.classmate.ResolvedType" })
      libs.append(File.pathSeparator).append(new File(PatchingClassLoader.locationOf(name).toURI()));
    File cp = new File(dir.getRoot(), "cp/classes");
    compile(cp, "", "demo.Pet", valueClass("Pet", "p1"));
    compile(cp, cp.getPath() + libs, "demo.Main", "package demo; import springfox.documentation.schema.*;"
        + " import springfox.documentation.spi.schema.*; import springfox.documentation.spi.schema.contexts.*; import java.util.*;"
        + " public class Main { static int asked; public static void main(String[] args) throws Exception {"
        + "  ModelProvider provider = new CachingModelProvider(new ModelProvider() {"
        + "   public com.google.common.base.Optional<Model> modelFor(ModelContext c) { asked++; return com.google.common.base.Optional.absent(); }"
        + "   public Map<String, Model> dependencies(ModelContext c) { return null; } });"
        + "  ModelContext pet = ModelContext.inputParam(\"g\", Pet.class, null, new AlternateTypeProvider(new ArrayList<>()),"
        + "   new DefaultGenericTypeNamingStrategy(), com.google.common.collect.ImmutableSet.<Class>of());"
        + "  while (true) { provider.modelFor(pet); System.out.println(\"asked \" + asked); Thread.sleep(100); } } }");
    try (AgentProcess app = new AgentProcess("-Drebel.check_interval=200", "-Drebel.base=" + dir.newFolder("home"),
        "-cp", cp.getPath() + libs, "demo.Main")) {
      app.await("asked 1", 30);
      compile(cp, "", "demo.Pet", valueClass("Pet", "p2"));
      app.await("asked 2", 30);
    }
  }
}
