package org.zeroturnaround.jrebel.websphere.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.jrebel.websphere.common.RebelApplication;
import org.zeroturnaround.jrebel.websphere.ejb.EJBReloader;

public class WasChangeWatcherTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A new class file under a module root makes its class dirty; roots in an overlay are not watched. */
  @Test
  public void classAddedUnderModuleRootIsDirty() throws Exception {
    File classes = tmp.newFolder("classes");
    File overlay = tmp.newFolder("app.overlay");
    WasChangeWatcher watcher = new WasChangeWatcher(application(classes.toURI().toURL(), overlay.toURI().toURL()));
    watcher.refreshWatchedDirectories();
    assertFalse(watcher.checkForChanges());

    write(new File(overlay, "x/Bar.class"));
    assertFalse(watcher.checkForChanges());
    write(new File(classes, "a/b/Foo.class"));
    write(new File(classes, "a/b/notes.txt"));
    assertTrue(watcher.checkForChanges());
    assertEquals(Collections.singleton("a.b.Foo"), watcher.getDirtyClasses());
  }

  private static void write(File f) throws Exception {
    f.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(f);
    out.write(new byte[] { 1 });
    out.close();
  }

  private static RebelApplication application(final URL... roots) {
    return new RebelApplication() {
      public String getName() { return "app"; }
      public List<URL> getModuleRoots() { return Arrays.asList(roots); }
      public List<ClassLoader> getCurrentClassLoaders() { return null; }
      public boolean isReloadable() { return true; }
      public EJBReloader getReloader() { return null; }
      public WasChangeWatcher getChangeWatcher() { return null; }
      public void jrShutDown() { }
      public void jrAddChild(RebelApplication app) { }
    };
  }
}
