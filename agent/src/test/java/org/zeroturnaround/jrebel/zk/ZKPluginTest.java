package org.zeroturnaround.jrebel.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class ZKPluginTest {

  /** A reloaded class drops out of ZK's class-keyed caches; the EL resolver listens too. */
  @Test
  public void reloadedClassLeavesCacheMap() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf("org.zkoss.util.CacheMap"),
        PatchingClassLoader.locationOf("org.zkoss.zel.BeanELResolver"));
    assertTrue(ClassEventListener.class.isAssignableFrom(cl.loadClass("org.zkoss.zel.BeanELResolver")));

    @SuppressWarnings("unchecked")
    Map<Object, Object> cache = (Map<Object, Object>) cl.loadClass("org.zkoss.util.CacheMap").newInstance();
    cache.put(String.class, "kept");
    cache.put(ZKPluginTest.class, "dropped");
    ((ClassEventListener) cache).onClassEvent(ClassEventListener.EVENT_RELOADED, ZKPluginTest.class);
    assertNull(cache.get(ZKPluginTest.class));
    assertEquals("kept", cache.get(String.class));
  }
}
