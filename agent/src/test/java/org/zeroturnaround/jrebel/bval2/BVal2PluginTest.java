package org.zeroturnaround.jrebel.bval2;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class BVal2PluginTest {

  @Test
  public void constraintCacheIsClearedWhenAClassReloads() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "org.apache.bval.jsr.ConstraintCached";
    Class<?> c = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name)).loadClass(name);
    Object cached = c.getConstructor().newInstance();
    Field f = c.getDeclaredField("constraintValidatorInfo");
    f.setAccessible(true);
    @SuppressWarnings("unchecked")
    Map<Object, Object> info = (Map<Object, Object>) f.get(cached);
    info.put(Deprecated.class, new HashSet<Object>());

    ((ClassEventListener) cached).onClassEvent(ClassEventListener.EVENT_RELOADED, getClass());

    assertTrue(info.isEmpty());
  }
}
