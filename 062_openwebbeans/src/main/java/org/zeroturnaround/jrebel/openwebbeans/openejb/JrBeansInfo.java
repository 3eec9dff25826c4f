package org.zeroturnaround.jrebel.openwebbeans.openejb;

import java.util.Set;

import org.apache.openejb.jee.Beans;

/**
 * Added to OpenEJB's BeansInfo by BeansInfoCBP: folds a re-read Beans into the deployed info.
 */
public interface JrBeansInfo {

  void jrUpdate(Beans beans);

  /**
   * @return the managed classes that are new, in a set the caller may add to.
   */
  Set<String> jrUpdateManagedClasses(Beans beans);
}
