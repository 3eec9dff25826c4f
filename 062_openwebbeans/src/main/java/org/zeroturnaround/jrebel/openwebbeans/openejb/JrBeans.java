package org.zeroturnaround.jrebel.openwebbeans.openejb;

import java.net.URL;
import java.util.Set;

import org.apache.openejb.jee.Beans;

/**
 * Added to OpenEJB's Beans (beans.xml) by BeansCBP: watches the beans.xml files it was read from
 * and takes in the classes of another Beans.
 */
public interface JrBeans {

  void register(URL url);

  /**
   * All registered URLs once one of their files changed, null otherwise.
   */
  Set<URL> getUrlsIfChanged();

  void mergeClasses(URL url, Beans beans);
}
