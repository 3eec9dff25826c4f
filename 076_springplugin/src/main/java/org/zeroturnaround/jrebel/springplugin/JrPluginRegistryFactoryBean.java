package org.zeroturnaround.jrebel.springplugin;

import java.util.List;

/**
 * Within the processed registry, jrReload assigns the list this returns to the plugins field.
 */
public interface JrPluginRegistryFactoryBean {


  /**
   * Creates a new list of beans. 
   */
  List<?> jrGetFreshBeans();

}
