package org.zeroturnaround.jrebel.springplugin;

public interface JrReloadablePluginRegistry {

  /**
   * <p>Reloads a plugin registry.</p>
   * 
   * <p>Creates a new list of plugins given a PluginRegistryFactoryBean.</p>
   */
  void jrReload();

  /**
   * Stores the factory that jrReload uses. While it is null, jrReload only logs.
   */
  void jrSetFactory(JrPluginRegistryFactoryBean factory);
  
}
