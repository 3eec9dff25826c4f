package org.zeroturnaround.jrebel.springplugin;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class SpringPluginPluginTest {

  @Test
  public void registryTakesFreshPluginsFromItsFactory() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf("org.springframework.plugin.core.PluginRegistrySupport"));
    assertTrue(JrPluginRegistryFactoryBean.class.isAssignableFrom(cl.loadClass("org.springframework.plugin.core.support.PluginRegistryFactoryBean")));

    Object registry = cl.loadClass("org.springframework.plugin.core.SimplePluginRegistry").getMethod("of", List.class).invoke(null, Collections.emptyList());
    final Object plugin = Proxy.newProxyInstance(cl, new Class<?>[] { cl.loadClass("org.springframework.plugin.core.Plugin") }, (p, m, args) -> null);
    ((JrReloadablePluginRegistry) registry).jrSetFactory(() -> Collections.singletonList(plugin));
    ((JrReloadablePluginRegistry) registry).jrReload();
    assertSame(plugin, ((List<?>) registry.getClass().getMethod("getPlugins").invoke(registry)).get(0));
  }
}
