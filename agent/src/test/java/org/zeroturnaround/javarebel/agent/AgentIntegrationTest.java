package org.zeroturnaround.javarebel.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AgentIntegrationTest {

  /** Boot class processors run only for the JDK's loaders; a processor that fails leaves the bytes as they were. */
  @Test
  public void bootProcessorsOnlyForBootClasses() throws Exception {
    AgentIntegration integration = new AgentIntegration();
    integration.addBootClassProcessor("java.lang.Thread", new JavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) {
        throw new IllegalStateException("fails");
      }
    });
    InputStream in = ClassLoader.getSystemResourceAsStream("java/lang/Thread.class");
    byte[] bytes = in.readAllBytes();
    in.close();
    assertNull(integration.process(getClass().getClassLoader(), "java.lang.Thread", bytes));
    assertArrayEquals(bytes, integration.process(null, "java.lang.Thread", bytes));
  }

  /** A web folder linked at a subpath holds that path and the paths below it alone. */
  @Test
  public void webFolderHoldsOnlyThePathsBelowItsTarget() throws Exception {
    File dir = Files.createTempDirectory("web").toFile();
    new File(dir, "a.css").createNewFile();
    AgentRebelXmlIntegration.DirSource source = new AgentRebelXmlIntegration.DirSource(dir, "/static");
    assertEquals(dir, source.file("/static"));
    assertEquals(new File(dir, "a.css"), source.file("/static/a.css"));
    assertNull(source.file("/staticfoo/a.css"));
    assertFalse(source.acceptPath("staticfoo/a.css"));
    assertEquals(Collections.singleton("static/a.css"), source.getAllPaths());
  }

  /** A plug-in whose rebel.&lt;id&gt; is false stays off: its processor leaves its class as it is. */
  @Test
  public void pluginSwitchedOffStaysOff() throws Exception {
    ClassLoader cl = getClass().getClassLoader();
    String name = "springfox.documentation.schema.CachingModelProvider";
    InputStream in = cl.getResourceAsStream(name.replace('.', '/') + ".class");
    byte[] bytes = in.readAllBytes();
    in.close();
    assertTrue(cacheCleanerAdded(Agent.start(cl, cl).process(cl, name, bytes)));
    System.setProperty("rebel.springfox_plugin", "false");
    try {
      assertFalse(cacheCleanerAdded(Agent.start(cl, cl).process(cl, name, bytes)));
    }
    finally {
      System.clearProperty("rebel.springfox_plugin");
    }
  }

  /**
   * A class that defineReloadableClass defined takes the bytes handed in by
   * redefineReloadableClass(.., false) on its next check: its static initializer runs again from
   * them and its listeners hear of it.
   */
  @Test
  public void reloadableClassTakesNewBytesOnItsCheck() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    Reloader reloader = ReloaderFactory.getInstance();
    Class<?> klass = integration.defineReloadableClass(new ClassLoader(null) {}, "sample.Generated", generated(1), null);
    assertEquals(1, klass.getField("value").get(null));
    final List<Class<?>> heard = new ArrayList<Class<?>>();
    ClassEventListenerAdapter listener = new ClassEventListenerAdapter() {
      public void onClassEvent(int eventType, Class<?> k) {
        heard.add(k);
      }
    };
    reloader.addClassReloadListener(klass, listener);
    reloader.reinitOnReload(klass);
    integration.redefineReloadableClass(klass, generated(2), false);
    assertTrue(heard.isEmpty());
    assertTrue(reloader.checkAndReload(klass));
    assertEquals(Collections.singletonList(klass), heard);
    assertEquals(2, klass.getField("value").get(null));
  }

  private static boolean cacheCleanerAdded(byte[] bytes) {
    return bytes != null && new String(bytes, StandardCharsets.ISO_8859_1).contains("jrCacheCleaner");
  }

  private static byte[] generated(int value) throws Exception {
    CtClass c = new ClassPool(true).makeClass("sample.Generated");
    c.addField(CtField.make("public static int value;", c), CtField.Initializer.constant(value));
    return c.toBytecode();
  }
}
