package org.zeroturnaround.javarebel.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;

public class AgentReloaderTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /** Writes the class, whose value() runs the body, into dir; a class written again is dated two seconds later, as a changed one. */
  public static void writeClass(File dir, String name, String body) throws Exception {
    File file = new File(dir, name.replace('.', '/') + ".class");
    boolean changed = file.exists();
    CtClass c = new ClassPool(true).makeClass(name);
    c.addMethod(CtNewMethod.make("public int value() { " + body + " }", c));
    c.writeFile(dir.getPath());
    if (changed)
      file.setLastModified(file.lastModified() + 2000);
  }

  /** A changed class file is reloaded once, and its listeners hear that only a body changed. */
  @Test
  public void changedClassFileFiresListenersOnce() throws Exception {
    writeClass(dir.getRoot(), "sample.Changing", "return 1;");
    Class<?> klass = new URLClassLoader(new java.net.URL[] { dir.getRoot().toURI().toURL() }, null).loadClass("sample.Changing");
    AgentReloader reloader = new AgentReloader();
    final List<Collection<ClassEventListener.ChangeType>> events = new ArrayList<Collection<ClassEventListener.ChangeType>>();
    ClassEventListenerAdapter listener = new ClassEventListenerAdapter() {
      public void onClassEvent(int eventType, Class<?> k, Collection<ChangeType> changeTypes) {
        events.add(changeTypes);
      }
    };
    reloader.addHierarchyReloadListener(klass, listener.weak);
    assertFalse(reloader.checkAndReload(klass));

    writeClass(dir.getRoot(), "sample.Changing", "return 2;");
    reloader.triggerClassReload();
    reloader.triggerClassReload();
    assertEquals(1, events.size());
    assertEquals(ClassEventListener.ChangeType.ONLY_BODY, events.get(0).iterator().next());
  }
}
