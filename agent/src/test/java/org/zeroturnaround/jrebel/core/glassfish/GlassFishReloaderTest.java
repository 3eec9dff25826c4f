package org.zeroturnaround.jrebel.core.glassfish;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplication;
import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrEjbApplication;

public class GlassFishReloaderTest {

  private final List<String> calls = new ArrayList<String>();

  /** A change of the application is reloaded at the start of the next request, not in a deployment. */
  @Test
  public void reloadsApplicationAtNextRequestOutsideDeployment() throws Exception {
    JrApplication app = new JrApplication() {
      public void jrRefresh() { calls.add("refresh " + GlassFishReloader.isReloading()); }
      public String getName() { return "app"; }
      public ClassLoader getClassLoader() { return GlassFishReloaderTest.class.getClassLoader(); }
    };
    GlassFishReloader reloader = GlassFishReloader.create(app);
    JrEjbApplication ejbApp = new JrEjbApplication() {
      public void jrReinitialize() { calls.add("ejb"); }
      public void jrReinitializeContainers() { calls.add("containers"); }
    };
    GlassFishReloader.registerEjb(app, ejbApp);

    reloader.onClassEvent(ClassEventListener.EVENT_RELOADED, String.class);
    reloader.beforeRequest();
    assertEquals(asList(), calls);
    reloader.onClassEvent(ClassEventListener.EVENT_RELOADED, getClass());
    GlassFishReloader.startDeploy(app);
    reloader.beforeRequest();
    assertEquals(asList(), calls);
    GlassFishReloader.endDeploy(false);
    reloader.beforeRequest();
    assertEquals(asList("refresh true", "ejb", "containers"), calls);
    assertFalse(GlassFishReloader.isReloading() || ejbApp == null);
  }

  /** A rescan during a reload processes the new and the reloaded classes only. */
  @Test
  public void rescanSeesNewAndReloadedClasses() {
    ModuleScannerContext msc = ModuleScannerContext.create();
    msc.addClasses(new HashSet<Object>(asList(Integer.class, Long.class)));
    assertEquals(2, msc.getChangedClasses(new HashSet<Object>(asList(Integer.class, Long.class))).size());

    msc.onClassEvent(ClassEventListener.EVENT_RELOADED, Long.class);
    HashSet<Object> scanned = new HashSet<Object>(asList(Integer.class, Long.class, Short.class));
    msc.addClasses(scanned);
    assertEquals(new HashSet<Object>(asList(Long.class, Short.class)), msc.getChangedClasses(scanned));
  }
}
