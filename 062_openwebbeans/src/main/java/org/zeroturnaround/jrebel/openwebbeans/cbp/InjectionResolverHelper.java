/*
 * Resolves the bean behind an injection point through a JrInjectionResolver, reloading classes
 * when the first lookup looks stale. getInjectionPointBean tries once. If that yields null, a bean
 * whose class was just reloaded, or a RuntimeException, it clears the resolver caches, runs
 * checkAndReload on every known bean class and looks up again. filterDeployedBeans trims a cached
 * bean collection to the beans still deployed.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.enterprise.inject.spi.Bean;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * A helper class for handling injection point resolving.
 */
public class InjectionResolverHelper {

  private static Logger log = LoggerFactory.getLogger("OpenWebBeans");

  private JrInjectionResolver resolver;

  public InjectionResolverHelper(JrInjectionResolver resolver) {
    this.resolver = resolver;
  }

  /**
   * A NullPointerException in either lookup is logged and gives null; other RuntimeExceptions
   * trigger the retry on the first try, but propagate from the retry.
   */
  public JrAbstractOwbBean getInjectionPointBean(Object injectionPoint) {
    JrAbstractOwbBean bean = null;
    try {
      bean = resolver.jrGetInjectionPointBean(injectionPoint);
      // A true result means the bean's class has just changed, so the bean found is treated as
      // stale and the full retry runs.
      if (null != bean && ReloaderFactory.getInstance().checkAndReload(bean.getBeanClass())) {
        log.debug("Injection target reloaded, retry after checkAndReload of all beans");
        bean = null;
      }
    } catch (NullPointerException e) {
      log.error("We got an error on reload", e);
      return null;
    } catch (RuntimeException e) {
      log.info("getInjectionPoint failed, retry after checkAndReload of all beans: {}", e.getMessage(), e);
      bean = null;
    }

    if (null == bean) { //try all changed
      StopWatch sw = log.createStopWatch("re-getInjectionPoint");
      try {
        // Clearing the caches first makes the second lookup resolve afresh once all bean classes
        // have been checked.
        resolver.clearCaches();
        for (Bean<?> b : resolver.jrGetBeans()) {
          ReloaderFactory.getInstance().checkAndReload(b.getBeanClass());
        }
        bean = resolver.jrGetInjectionPointBean(injectionPoint);
      } catch (NullPointerException e) {
        log.error("We got an error on reload", e);
        return null;
      } finally {
        sw.stop();
      }
    }

    return bean;
  }

  /**
   * Returns null for a null cache; otherwise a new set of the cached beans that are also in
   * deployedBeans, so cached {A, B} with deployed {B, C} gives {B}. The input collection is left
   * unchanged.
   */
  public static <T> Set<T> filterDeployedBeans(Collection<T> cachedBeans,
      Set<T> deployedBeans) {

    StopWatch sw = InjectionResolverHelper.log.createStopWatch("InjectionResolverHelper#filterDeployedBeans");
    try {

      if (cachedBeans == null) {
        return null;
      }

      // These are to remove the changed classes from the cached components
      Set<T> validCachedComponents = new HashSet<T>(cachedBeans);

      validCachedComponents.retainAll(deployedBeans);

      return validCachedComponents;
    } finally {
      sw.stop();
    }

  }
}
