/*
 * Decides when a Jersey 2 application has to be rebuilt because classes it depends on were
 * reloaded or new ones appeared. collectClasses gathers the application, resource, registered and
 * superclass hierarchy classes and keeps the reloadable ones in registeredClasses. A reload
 * listener records reloads of those classes in reloadedClasses. isReloadRequired, throttled by the
 * check interval, consumes that set, refreshes a reloaded config subclass, lets a reloadable
 * application check itself and looks for newly scanned classes. Classes passed to
 * registerForReload become keys of resourceMap, which also feed collectClasses.
 */
package org.zeroturnaround.jrebel.jersey2.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.ws.rs.core.Application;

import org.glassfish.jersey.server.ResourceConfig;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.jaxrs.JrReloadableApplication;
import org.zeroturnaround.jrebel.jersey2.intf.JrApplicationHandler;
import org.zeroturnaround.jrebel.jersey2.intf.JrResource;
import org.glassfish.jersey.server.JrResourceConfig;

public class ApplicationHandlerHelper {
    private final static Logger log = LoggerFactory.getLogger("Jersey2");
    /**
     * Built from the configured check interval; isReloadRequired returns false on any call this
     * throttler rejects.
     */
    private final ReRunThrottler throttler = new ReRunThrottler(ConfigurationFactory.getInstance().getCheckInterval());
    private final static Reloader reloader = ReloaderFactory.getInstance();

    private JrApplicationHandler handler;

    /**
     * Shared by collectClasses, which fills it, the listener, which tests membership, and
     * isReloadRequired, which compares reloads against it.
     */
    private final Set<Class<?>> registeredClasses = Collections.synchronizedSet(WeakUtil
            .<Class<?>>createWeakHashSet());

    /**
     * Set of classes that have been reloaded during the last cycle.
     */
    private final Set<Class<?>> reloadedClasses = WeakUtil.<Class<?>> createWeakHashSet();

    /**
     * WeakHashMap is not thread-safe, so every access locks on the map itself.
     */
    private final Map<Class<?>, Set<JrResource>> resourceMap = new WeakHashMap<Class<?>, Set<JrResource>>();


    /**
     * The reloader receives this listener through WeakUtil.weak, so this field is what keeps it
     * reachable while the helper lives.
     */
    private final ClassEventListener LISTENER = new EventListener();

    private volatile long lastCheckTime = System.currentTimeMillis();

    public ApplicationHandlerHelper(JrApplicationHandler handler) {
        this.handler = handler;

        // Reload events arriving before collectClasses has filled registeredClasses are ignored by
        // the listener.
        reloader.addClassReloadListener(WeakUtil.weak(LISTENER));
    }

    public void registerForReload(Class<?> klass, JrResource resource) {
        log.info("Resource '{}' will be reinitialized when '{}' is reloaded" , MiscUtil.identityToString(resource), klass.getName());
        addToReloadSet(klass, resource);
    }

    public boolean isReloadRequired(ResourceConfig cfg) {
        if (throttler.shouldThrottle()) {
            return false;
        }

        boolean reloadRequired = false;

        log.infoEcho("Checking whether Jersey 2 configuration should be reloaded.");

        // Runs before reloadedClasses is read below, so any reload events it causes are already
        // recorded.
        ReloaderUtil.checkAndReload(registeredClasses);
        // for a ResourceConfig subclass that has been reloaded
        if (cfg instanceof JrResourceConfig) {
            final JrResourceConfig jrResourceConfig = (JrResourceConfig) cfg;
            final Class<? extends JrResourceConfig> resourceConfigClass = (Class<? extends JrResourceConfig>) jrResourceConfig.getClass();
            boolean configReloaded;
            synchronized (reloadedClasses) {
                configReloaded = reloadedClasses.contains(resourceConfigClass);
            }
            // A plain ResourceConfig is never refreshed; only a reloaded subclass is.
            if (!(ResourceConfig.class.equals(resourceConfigClass)) && configReloaded) {
                jrResourceConfig.refresh();
                reloadRequired = true;
            }
        }

        // JrReloadableApplication is special, it handles resetting of its registered classes automatically
        if (cfg.getApplication() instanceof JrReloadableApplication) {
            JrReloadableApplication reloadableApplication = (JrReloadableApplication) cfg.getApplication();
            reloadRequired |= reloadableApplication.jrCheckAndReload();
        }
        // removeAll is true if any registered class was reloaded, e.g. reloaded {A} with
        // registered {A, B} gives true; clear then resets the set so each reload is counted once.
        synchronized (reloadedClasses) {
            // Has any of the registered classes been reloaded
            reloadRequired |= reloadedClasses.removeAll(registeredClasses);
            reloadedClasses.clear();
        }
        // have any classes been added?
        reloadRequired |= checkForNewClasses(cfg, registeredClasses);

        return reloadRequired;
    }

    /**
     * Returns true only when a rescan yields classes not yet registered, e.g. rescan {A, B}
     * against current {A} leaves {B} and gives true; configs that are not JrResourceConfig always
     * give false.
     */
    private static boolean checkForNewClasses(ResourceConfig cfg, Set<Class<?>> currentClasses) {
        if (cfg instanceof JrResourceConfig) {
            Set<Class<?>> newClasses = new HashSet<Class<?>>();
            newClasses.addAll(((JrResourceConfig) cfg).rescan());
            newClasses.removeAll(currentClasses);
            if (!newClasses.isEmpty()) {
                log.debug("New classes found: " + newClasses);
                return true;
            }
        }
        return false;
    }

    /**
     * The first registration for a class creates its weak set; registering the same resource again
     * has no effect because it is a set.
     */
    private void addToReloadSet(Class<?> klass, JrResource resource) {
        synchronized(resourceMap) {
            Set<JrResource> set = resourceMap.get(klass);
            if (set == null) {
                set = WeakUtil.<JrResource>createWeakHashSet();
                resourceMap.put(klass, set);
            }
            set.add(resource);
        }
    }

    /**
     * The result is the shared registeredClasses set, not the local collection, so classes
     * accumulate across calls and non-reloadable ones are never added.
     */
    public Set<Class<?>> collectClasses(ResourceConfig cfg) {
        Set<Class<?>> collected = new HashSet<Class<?>>();

        addApplicationClass(collected, cfg);

        collected.addAll(cfg.getClasses());
        synchronized (resourceMap) {
            collected.addAll(resourceMap.keySet());
        }
        collected.addAll(getRegisteredClasses(cfg));

        // Superclass hierarchies are included so a reload of a base class also counts as a change.
        collected.addAll(ClassReflectionUtil.getClassHierarchies(collected));

        for (Class<?> clazz : collected) {
            if (reloader.isReloadableClass(clazz)) {
                registeredClasses.add(clazz);
            }
        }
        return registeredClasses;
    }

    private static void addApplicationClass(Set<Class<?>> collected, Application app) {
        collected.add(app.getClass());
        if (app instanceof ResourceConfig) {
            Application wrapped = ((ResourceConfig) app).getApplication();
            // Stops the recursion when a ResourceConfig wraps no application or wraps itself.
            if (wrapped != null && wrapped != app) { // prevent cycle
                addApplicationClass(collected, wrapped);
            }
        }
    }

    private static Set<Class<?>> getRegisteredClasses(ResourceConfig resourceConfig) {
        try {
            // Called reflectively; any failure is logged and yields an empty set, so collection
            // continues without these classes.
            return (Set<Class<?>>) ReflectionUtil.invoke(resourceConfig, "getRegisteredClasses");
        } catch (Exception e) {
            log.info("calling ResourceConfig.getRegisteredClasses failed: " + e.getMessage());
        }
        return Collections.emptySet();
    }

    private class EventListener implements ClassEventListener {

        @Override
        public void onClassEvent(int eventType, Class<?> klass) {
            // event type 1 is a class reload
            if (eventType == 1 && registeredClasses.contains(klass)) {
                // Only reloads of registered classes are recorded, under the same lock
                // isReloadRequired uses to read and clear the set.
                synchronized (reloadedClasses) {
                    reloadedClasses.add(klass);
                }
            }
        }

        @Override
        public int priority() {
            return 0;
        }
    }

}
