/*
 * Keeps per-thread bean re-validation state. `startReValidating` stores three bean sets in a
 * `ThreadLocal`, the static queries read that state while it is set, and `stopReValidating` clears
 * it. When no state is set, the queries fall back to defaults: `true` from
 * `shouldDefineBeanInterceptorStack` and `null` from `replaceReValidateSet`.
 */
package org.zeroturnaround.jrebel.openwebbeans.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.enterprise.inject.spi.Bean;

import org.zeroturnaround.jrebel.openwebbeans.cbp.InjectionResolverHelper;

public class BeansDeployerHelper {

  private final static ThreadLocal<BeansDeployerHelper> helper = new ThreadLocal<>();

  private final Set<Bean<?>> changedBeans;
  private final Set<Bean<?>> componentsWithInvalidInterceptorStack;
  private final Set<Bean<?>> deployedBeans;
  /**
   * Keys already handled in this session; each `startReValidating` call begins with an empty set.
   */
  private final Set<Object> validatedBeans = new HashSet<>();

  private BeansDeployerHelper(Set<Bean<?>> changedBeans, Set<Bean<?>> componentsWithInvalidInterceptorStack, Set<Bean<?>> deployedBeans) {
    this.changedBeans = changedBeans;
    this.componentsWithInvalidInterceptorStack = componentsWithInvalidInterceptorStack;
    this.deployedBeans = deployedBeans;
  }

  public static void startReValidating(Set<Bean<?>> changedBeansSet, Set<Bean<?>> componentsWithInvalidInterceptorStackSet, Set<Bean<?>> deployedBeansSet) {
    // Replaces any earlier state on this thread, so a nested start discards the outer session's
    // keys.
    helper.set(new BeansDeployerHelper(changedBeansSet, componentsWithInvalidInterceptorStackSet, deployedBeansSet));
  }

  public static boolean shouldDefineBeanInterceptorStack(Object o) {
    if (helper.get() == null)
      return true;
    Set<Bean<?>> s = helper.get().componentsWithInvalidInterceptorStack;
    // A null set means every bean gets its stack defined; otherwise only beans in the set do.
    return (s == null ? true : (s.contains(o) ? true : false));
  }

  public static Set<Bean<?>> replaceReValidateSet(Object key, Object cachedBeans) {
    if (helper.get() == null)
      return null;
    // Throws `ClassCastException` if `cachedBeans` is neither null nor a `Collection`.
    return helper.get().replaceReValidateSet(key, (Collection<Bean<?>>)cachedBeans);
  }

  private Set<Bean<?>> replaceReValidateSet(Object key, Collection<Bean<?>> cachedBeans) {
    // A repeated key returns null, so each key's set is replaced at most once per session.
    if (!validatedBeans.add(key)) {
      // set was already replaced for this key
      return null;
    }
    if (cachedBeans == null) {
      // do deploy
      return null;
    }
    if (changedBeans == null) {
      // do not run dependent validation
      return Collections.emptySet();
    }
    // The filtered result is extended with every changed bean, so it must be a mutable set.
    Set<Bean<?>> jrResolvedComponents = InjectionResolverHelper.filterDeployedBeans(cachedBeans, deployedBeans);
    jrResolvedComponents.addAll(changedBeans);
    return jrResolvedComponents;
  }

  public static void stopReValidating() {
    // Must run on the same thread as the start; otherwise the state stays on that thread.
    helper.set(null);
  }

  public static boolean isReValidating() {
    return (helper.get() != null);
  }
}
