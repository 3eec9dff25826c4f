/*
 * Resets injections after an application restart. It collects enabled beans whose class was added
 * or changed, beans that are dirty, and beans with an injection point assignable from the types of
 * a new or changed bean. For application-scoped beans it marks the context entry dirty and resets
 * any cached proxy handler. It then marks every collected bean dirty and reinjects its injection
 * points. Another helper copies the target and delegate of an interceptor handler from an old
 * instance to a new one.
 */
package org.zeroturnaround.jrebel.openwebbeans;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

import javax.enterprise.inject.spi.InjectionPoint;

import org.apache.webbeans.container.BeanManagerImpl;
import org.apache.webbeans.util.ClassUtil;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrAbstractContext;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrAbstractOwbBean;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrBeanManagerImpl;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrResettable;

public class OpenWebBeansReloaderUtil {

    private static final Logger log = LoggerFactory.getInstance().productPrefix("OpenWebBeans");

    /**
     * findPossibleBeans fills the constructor injection set as a side result, and
     * clearApplicationContext reads that set. Both calls must run in this order, before
     * reinjection.
     */
    public static void resetInjectionPoints(BeanManagerImpl beanManager, Set<String> addedClasses, Set<String> changedClasses) {
        Set<JrAbstractOwbBean> withConstuctorInjectionPointes = new HashSet<>();
        Set<JrAbstractOwbBean> reinjectable = findPossibleBeans(beanManager, withConstuctorInjectionPointes, addedClasses, changedClasses);

        log.info("Prepare reinject for " + reinjectable.size() + " from " + changedClasses.size() + " and new " + addedClasses.size());

        // With nothing to reinject, no context or proxy is touched.
        if (reinjectable.size() == 0) {
            return;
        }

        clearApplicationContext((JrBeanManagerImpl)beanManager, reinjectable, withConstuctorInjectionPointes);

        for (JrAbstractOwbBean b : reinjectable) {
            // Marking first ensures reinjectInjectionPoints sees every collected bean as dirty,
            // including dependents found only through their injection points.
            if (!b.isDirty()) {
                b.markAsDirty();
            }
            b.reinjectInjectionPoints();
        }
    }


    /**
     * Only beans whose scope annotation has the simple name ApplicationScoped are handled. The
     * first failure logs a warning and returns, leaving the remaining beans unhandled.
     */
    private static void clearApplicationContext(JrBeanManagerImpl jrBeanManager, Set<JrAbstractOwbBean> reinjectable, Set<JrAbstractOwbBean> withConstuctorInjectionPointes) {
        for (JrAbstractOwbBean bean : reinjectable) {
            if (!"ApplicationScoped".equals(bean.getScope().getSimpleName())) {
                continue;
            }
            try {
                JrAbstractContext context = (JrAbstractContext)jrBeanManager.getJrContext(bean.getScope());
                // The flag is true when the bean was pulled in through a constructor injection
                // point.
                context.jrSetDirty(bean, withConstuctorInjectionPointes.contains(bean));

                Object proxyObject = jrBeanManager.jrGetCachedProxy(bean);
                if (proxyObject != null) {
                    // if proxy already resolved - reset handler cache
                    log.info("Clear proxy cache for {}", bean.getName());
                    clearProxyCachedHandler(proxyObject);
                }
            } catch (Exception e) {
                log.warn("Failed to get bean context. ApplicationScoped {} bean reloading won't work!", bean.getName(), e);
                return;
            }
        }
    }

    /**
     * Tries the owbContextualInstanceProvider field first, then handler. The value is reset only
     * if it is JrResettable; other values are left as they are.
     */
    private static void clearProxyCachedHandler(Object proxyObject) {
        Class<?> proxyObjectClass = proxyObject.getClass();
        Field instanceProviderField;
        try {
            instanceProviderField = proxyObjectClass.getDeclaredField("owbContextualInstanceProvider");
        } catch (Exception e) {
            try {
                // fall back to the older handler field
                instanceProviderField = proxyObjectClass.getDeclaredField("handler");
            } catch (NoSuchFieldException e1) {
                log.warn("Failed to reset proxy handler for {}", proxyObject.toString());
                return;
            }
        }
        try {
            instanceProviderField.setAccessible(true);
            Object handler = instanceProviderField.get(proxyObject);
            if (handler instanceof JrResettable) {
                ((JrResettable)handler).reset();
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * The first pass splits beans into new or changed beans and those already needing reinjection.
     * The second pass runs only when some bean is new or changed. It adds each remaining bean that
     * has an injection point assignable from one of their types.
     */
    private static Set<JrAbstractOwbBean> findPossibleBeans(BeanManagerImpl beanManager, Set<JrAbstractOwbBean> withConstuctorInjectionPointes, Set<String> newBeans, Set<String> changedClasses) {
        Set<JrAbstractOwbBean> real = new HashSet<>();
        Set<JrAbstractOwbBean> results = new HashSet<>();
        try {
            for (Object bean : beanManager.getBeans()) {
                // A bean that is not a JrAbstractOwbBean ends the first pass through the catch,
                // keeping partial results; in the second pass the cast failure propagates.
                JrAbstractOwbBean component = (JrAbstractOwbBean)bean;
                if (!component.isEnabled()) {
                    continue;
                }
                // is new or changed bean?
                if (newBeans.contains(component.getBeanClass().getName()) || changedClasses.contains(component.getBeanClass().getName())) {
                    real.add(component);
                }

                // dirty or changed beans need reinjection
                Class<?> beanClass = component.jrGetBeanClass();
                // Here jrGetBeanClass is checked against changed classes, while the new-or-changed
                // test above uses getBeanClass.
                if (component.isDirty() || (beanClass != null && changedClasses.contains(beanClass.getName()))) {
                    results.add(component);
                }
            }
        } catch (Exception e) {
            log.error("We got an error", e);
        }
        // Without new or changed beans, no dependents are searched, so only dirty or changed beans
        // are returned.
        if (real.size() == 0) {
            return results;
        }
        nextBean: for (Object bean : beanManager.getBeans()) {
            JrAbstractOwbBean component = (JrAbstractOwbBean)bean;
            if (!component.isEnabled()) {
                continue;
            }
            if (!results.contains(component)) {
                for (InjectionPoint injectionPoint : component.getInjectionPoints()) {
                    Type injectionPointType = injectionPoint.getType();
                    // Type variables and Object are skipped, so such injection points never pull a
                    // bean in.
                    if (ClassUtil.isTypeVariable(injectionPointType) || injectionPointType.equals(Object.class)) {
                        continue;
                    }
                    for (JrAbstractOwbBean target : real) {
                        for (Type componentApiType : target.getTypes()) {
                            if (JrClassUtil.isAssignable(componentApiType, injectionPointType)) {
                                if (injectionPoint.getMember() instanceof Constructor) {
                                    withConstuctorInjectionPointes.add(component);
                                }
                                results.add(component);
                                // The first assignable match is enough; the label jumps to the
                                // next bean, so each bean is added at most once.
                                continue nextBean;
                            }
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * Copies the target and delegate fields from the old owbIntDecHandler to the new one; any
     * reflective failure is only logged.
     */
    public static void migrateUnderlyingBeanInstanceForOwbInterceptorProxy(Object oldInstance, Object newInstance) {
        try {
            Object oldInstanceHandler = ReflectionUtil.getFieldValue(oldInstance, "owbIntDecHandler");
            Object newInstanceHandler = ReflectionUtil.getFieldValue(newInstance, "owbIntDecHandler");
            ReflectionUtil.setFieldValue(newInstanceHandler, "target", ReflectionUtil.getFieldValue(oldInstanceHandler, "target"));
            ReflectionUtil.setFieldValue(newInstanceHandler, "delegate", ReflectionUtil.getFieldValue(oldInstanceHandler, "delegate"));
        } catch (Exception e) {
            log.error(e);
        }
    }
}
