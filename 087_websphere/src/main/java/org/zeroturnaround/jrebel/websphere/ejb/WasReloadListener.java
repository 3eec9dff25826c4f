package org.zeroturnaround.jrebel.websphere.ejb;

import java.util.Set;

/**
 * Listener for beans reloading
 */
public interface WasReloadListener {

  /**
   * Called on bean classes modification
   * @param updatedBeanClasses classes which were updated
   * @throws Exception in case of any problems
   */
  public void onEjbReload(Set<Class<?>> updatedBeanClasses) throws Exception;
  
}
