package org.zeroturnaround.jrebel.websphere.jaxrs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.zeroturnaround.javarebel.agent.AgentReloaderTest.writeClass;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServlet;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServletRegistry;
import org.zeroturnaround.javarebel.jaxrs.JrResteasyScannerListener;
import org.zeroturnaround.javarebel.jaxrs.JrResteasyScannerListenersRegistry;
import org.zeroturnaround.javarebel.was.WasRebelServletConfig;

/**
 * WebsphereJAXRS2Plugin patches Open Liberty's RESTEasy initializer, which no registry serves; its
 * patched onReload hands the classes to rerunServletContextInitializer as this test does.
 */
public class JrRestEasyReloaderTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Retention(RetentionPolicy.RUNTIME) @interface Path {}
  @Retention(RetentionPolicy.RUNTIME) @interface Provider {}
  static class Application {}
  @Path static class Resource {}
  @Provider static class Prov {}
  static class NewApp extends Application {}
  static class KnownApp extends Application {}

  static class Context implements RebelServletContext {
    public String getRealPath(String path) { return null; }
    public void setAttribute(String name, Object value) {}
  }

  @Test
  public void sortsClassesAndReturnsAppsWithoutServletInThisContext() {
    Context ctx = new Context(), other = new Context();
    JrJaxRsServletRegistry.addRegistration(new JrJaxRsServlet(ctx, "known", KnownApp.class), JrRestEasyReloader.WEBSPHERE_CONTEXT_KEY);
    JrJaxRsServletRegistry.addRegistration(new JrJaxRsServlet(other, "new", NewApp.class), JrRestEasyReloader.WEBSPHERE_CONTEXT_KEY);
    final Set<String> told = new HashSet<String>();
    JrResteasyScannerListenersRegistry.add(ctx, new JrResteasyScannerListener() {
      public void addScannedResourceClass(String className) { told.add(className); }
      public void addScannedProviderClass(String className) { told.add(className); }
    });
    Set<Class<?>> classes = new HashSet<Class<?>>(Arrays.asList(Resource.class, Prov.class, NewApp.class, KnownApp.class, String.class));
    Set<Class<?>> processed = new HashSet<Class<?>>(), resources = new HashSet<Class<?>>(), providers = new HashSet<Class<?>>();

    Set<Class<?>> newApps = JrRestEasyReloader.rerunServletContextInitializer(classes, ctx, processed, resources, providers, Path.class, Provider.class, Application.class);

    assertEquals(Collections.singleton(NewApp.class), newApps);
    assertEquals(Collections.singleton(Resource.class), resources);
    assertEquals(Collections.singleton(Prov.class), providers);
    assertEquals(classes, processed);
    assertEquals(new HashSet<String>(Arrays.asList(Resource.class.getName(), Prov.class.getName())), told);
  }

  /** An application class reloaded without its path annotation keeps its servlet's mapping, and requests go on. */
  @Test
  public void appReloadedWithoutPathAnnotationKeepsMapping() throws Exception {
    Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    writeClass(dir.getRoot(), "sample.PathlessApp", "return 1;");
    Class<?> app = new URLClassLoader(new URL[] { dir.getRoot().toURI().toURL() }, null).loadClass("sample.PathlessApp");
    assertFalse(ReloaderFactory.getInstance().checkAndReload(app));
    final List<String> mappings = new ArrayList<String>();
    JrRestEasyReloader reloader = new JrRestEasyReloader(new Object(), Path.class);
    reloader.registerDynamic(new Context(), "pathless", app, new WasRebelServletConfig() {
      public void rebelSetMapping(String pattern) { mappings.add(pattern); }
      public Map getInitParams() { return new HashMap(); }
    });

    writeClass(dir.getRoot(), "sample.PathlessApp", "return 2;");
    ReloaderFactory.getInstance().checkAndReload(app);
    assertFalse(reloader.rawRequest(null, null, null));
    assertEquals(Collections.emptyList(), mappings);
  }
}
