/*
 * Declares methods that return a set of CDI beans, look up the bean behind an injection point, and
 * clear caches.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import java.util.Set;

import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.InjectionPoint;

public interface JrInjectionResolver {

  Set<Bean<?>> jrGetBeans();

  Bean<?> __getInjectionPointBean(InjectionPoint injectionPoint);

  /**
   * Takes any Object rather than an InjectionPoint, and returns JrAbstractOwbBean instead of a CDI
   * Bean.
   */
  JrAbstractOwbBean jrGetInjectionPointBean(Object injectionPoint);

  void clearCaches();

  void cleanResolvedByNameCache();
}
