package org.zeroturnaround.jrebel.springfox.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.zeroturnaround.javarebel.agent.AgentReloaderTest.writeClass;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class SpringfoxSchemaPluginTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /** Held here: the reloader holds the cleaner's listener weakly. */
  private ModelCacheCleaner cleaner;

  @Test
  public void modelProviderGetsCacheCleaner() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "springfox.documentation.schema.CachingModelProvider";
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name));
    assertEquals(ModelCacheCleaner.class, cl.loadClass(name).getDeclaredField("jrCacheCleaner").getType());
  }

  @Test
  public void reloadOfModelClassEvictsItsModel() throws Exception {
    writeClass(dir.getRoot(), "sample.Model", "return 1;");
    Class<?> klass = new URLClassLoader(new URL[] { dir.getRoot().toURI().toURL() }, null).loadClass("sample.Model");
    assertFalse(ReloaderFactory.getInstance().checkAndReload(klass));
    Map<Object, Object> cache = new HashMap<Object, Object>();
    Object modelContext = new Object();
    cache.put(modelContext, "model");
    cleaner = new ModelCacheCleaner(cache);
    cleaner.registerModel(modelContext, klass);

    writeClass(dir.getRoot(), "sample.Model", "return 2;");
    ReloaderFactory.getInstance().checkAndReload(klass);
    assertEquals(0, cache.size());
  }
}
