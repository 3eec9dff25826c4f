package org.zeroturnaround.javarebel.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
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

  private void writeClass(String body) throws Exception {
    CtClass c = new ClassPool(true).makeClass("sample.Changing");
    c.addMethod(CtNewMethod.make("public int value() { " + body + " }", c));
    c.writeFile(dir.getRoot().getPath());
  }

  /** A changed class file is reloaded once, and its listeners hear that only a body changed. */
  @Test
  public void changedClassFileFiresListenersOnce() throws Exception {
    writeClass("return 1;");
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

    writeClass("return 2;");
    File file = new File(dir.getRoot(), "sample/Changing.class");
    file.setLastModified(file.lastModified() + 2000);
    reloader.triggerClassReload();
    reloader.triggerClassReload();
    assertEquals(1, events.size());
    assertEquals(ClassEventListener.ChangeType.ONLY_BODY, events.get(0).iterator().next());
  }
}
