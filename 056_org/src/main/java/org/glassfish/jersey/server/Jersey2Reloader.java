package org.glassfish.jersey.server;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.jaxrs.JaxRsAnnotationChecker;
import org.zeroturnaround.javarebel.jaxrs.JrRootApplication;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;
import org.zeroturnaround.javarebel.util.RebelXmlUtil;

/**
 * Jersey 2 configuration reloader.
 */
public class Jersey2Reloader {
    private static final Logger log = LoggerFactory.getLogger("Jersey2");

    /**
     * Null when ResourceConfig$RuntimeConfig is not on the classpath. The check in
     * unwrapRuntimeConfig then never matches and returns its argument unchanged.
     */
    private static final Class<?> runtimeConfig = loadOrNull("org.glassfish.jersey.server.ResourceConfig$RuntimeConfig");
    private final ReRunThrottler throttler = new ReRunThrottler();

    /**
     * Never returns null and never throws. Any failure while constructing is logged, and a
     * reloader whose hooks do nothing is returned instead.
     */
    public static Jersey2Reloader createReloader(JrContainer containerParam) {
        try {
            return new Jersey2Reloader(containerParam);
        } catch (ClassCastException e) {
            log.warn("Jersey2Reloader creation failed with ClassCastException", e);
            logContainerClass(containerParam);
        } catch (Exception e) {
            log.warn("Jersey2Reloader creation failed", e);
        }

        log.warnEcho("Jersey 2 reloading initialization failed. Reloading not enabled.");
        // A null container makes the superclass build no file monitor and read no configuration.
        // The overridden hooks never touch the null monitor.
        return new NopReloader(null);
    }

    private static void logContainerClass(JrContainer containerParam) {
        if (containerParam != null) {
            Class<? extends JrContainer> containerClazz = containerParam.getClass();
            log.info("Container class is {} from {}", containerClazz.getName(), MiscUtil.identityToString(containerClazz.getClassLoader()));

            if (containerParam.getConfiguration() != null) {
                Class<? extends ResourceConfig> configurationClazz = containerParam.getConfiguration().getClass();
                log.info("Configuration class is {} from {}", configurationClazz.getName(), MiscUtil.identityToString(configurationClazz.getClassLoader()));
            }
        }
    }

    private final JrContainer container;
    private final FileMonitorAdapter fileMonitor;

    /**
     * These fields are replaced as a whole by reinitialize, never changed in place. Volatile makes
     * the new references visible to other request threads.
     */
    private volatile Set<Class<?>> registeredClasses = Collections.emptySet();
    private volatile JrResourceConfig config;
    private volatile JaxRsAnnotationChecker pathChangeChecker;

    /**
     * Creates new reloader for a given Jersey container.
     *
     * @param containerParam container used by Jersey
     */
    public Jersey2Reloader(JrContainer containerParam) {
        container = containerParam;
        if (container != null) {
            fileMonitor = buildFileMonitor();
            reinitialize();
            pathChangeChecker = new JaxRsAnnotationChecker(registeredClasses);
        } else {
            fileMonitor = null;
        }
        ReloadedClassCollector.getReloadedClasses(this); // Initialize collector ASAP.
    }

    /**
     * Container is being destroyed.
     */
    public void destroy() {
        fileMonitor.destroy();
    }

    /**
     * Builds a reloader file monitor.
     *
     * @return file monitor
     */
    private FileMonitorAdapter buildFileMonitor() {
        // A set, so a directory shared by several sources is watched once.
        Set<File> dirs = new HashSet<File>();
        // rebel.xml sources of the context class loader take precedence. Only a null result falls
        // back to the webapp root, and only if it resolves to a directory. An empty list watches
        // nothing.
        List<RebelSource> clSources = RebelXmlUtil.getRebelSources(MiscUtil.getContextClassLoader());
        if (clSources != null) {
            for (RebelSource source : clSources) {
                dirs.add(source.getDir());
            }
        } else {
            String path = container.getRealPath("/");
            if (path != null) {
                File asFile = new File(path);
                if (asFile.isDirectory()) {
                    dirs.add(asFile);
                }
            }
        }

        log.info("Watch list for {}: {}", this, dirs);

        FileMonitorAdapter fm = new FileMonitorAdapter();
        for (File dir : dirs) {
            fm.addRecursiveDir(dir);
        }
        return fm;
    }

    private void reinitialize() {
        // The configuration must implement JrResourceConfig. During construction a
        // ClassCastException here reaches createReloader, and reloading is disabled.
        config = unwrapRuntimeConfig((JrResourceConfig) container.getConfiguration());
        registeredClasses = WeakUtil.createWeakHashSet(collectClasses());
        pathChangeChecker = new JaxRsAnnotationChecker(registeredClasses);
    }

    /**
     * This method possibly unwraps RuntimeConfig to get its parent ResourceConfig.
     *
     * @param config config to scan
     * @return runtime config parent, if runtime config is supplied; the config otherwise
     */
    private JrResourceConfig unwrapRuntimeConfig(JrResourceConfig config) {
        // Exact class comparison, so subclasses of RuntimeConfig are not unwrapped.
        if (config.getClass() == runtimeConfig) {
            return (JrResourceConfig) config.getJrApplication();
        }
        return config;
    }

    /**
     * Reload occurs before servicing a request.
     * <p/>
     * This implementation checks for class and filesystem modifications. Then it recreates
     * the state from scanning new annotations and other registered objects.
     */
    public void beforeRequest() {
        // Order matters: the container reloads first, then reinitialize reads the configuration it
        // now holds. The watched classes and path checker then follow the new state.
        if (isReloadRequired()) {
            reloadConfiguration();
            reinitialize();
        }
    }

    /**
     * Determines whether configuration was changed and requires reloading.
     *
     * @return {@code true}, if reload required; {@code false} otherwise
     */
    private boolean isReloadRequired() {
        StopWatch sw = log.createStopWatch("Jersey2Reloader#isReloadRequired");
        try {
            // Scans only when a root application forces it or the monitor saw file changes. When
            // forced, isDirty is not consulted.
            if (!forceReload() && !fileMonitor.isDirty()) {
                return false;
            }
            return scanForChanges();
        } finally {
            sw.stop();
        }
    }

    /**
     * Whether changes should be scanned for regardless of the file monitor, which is the case
     * for root applications unless throttled.
     */
    private boolean forceReload() {
        // The throttler is asked only for root applications.
        return config.getJrApplication() instanceof JrRootApplication && !throttler.shouldThrottle();
    }

    /**
     * Reload the web application via the container.
     */
    private void reloadConfiguration() {
        log.infoEcho("Reloading Jersey 2 configuration");
        StopWatch sw = LoggerFactory.getLogger("Jersey2").createStopWatch("Jersey2Reloader#jrReload");
        try {
            MonitorUtil.enter("JR_JERSEY2_RELOAD");
            container.jrReload();
        } finally {
            // Exit is in finally so it always pairs with enter, even when jrReload throws.
            MonitorUtil.exit("JR_JERSEY2_RELOAD");
            sw.stop();
        }
    }

    /**
     * Scans for possible modifications that should trigger the reload of the web application.
     * <ul>
     * <li>check whether Jersey configuration contains a class that was reloaded
     * (unless the reloaded classes have no changes that affect paths)</li>
     * <li>ask a root application whether it has resource changes</li>
     * <li>refresh the configuration when its own class was reloaded</li>
     * <li>rescan for annotated classes; it will be only reloaded if new classes are found.</li>
     * </ul>
     *
     * @return {@code true}, if reload required; {@code false} otherwise
     */
    private boolean scanForChanges() {
        log.info("Scanning for Jersey 2 configuration changes");
        boolean reloadRequired = false;
        // retainAll changes the returned set, keeping only reloaded classes of the current
        // configuration. The config class is in registeredClasses through addApplicationClass, so
        // the check below still sees it.
        Set<Class<?>> reloadedSet = ReloadedClassCollector.getReloadedClasses(this);
        reloadedSet.retainAll(registeredClasses);
        // Reloaded classes the checker can skip do not trigger a reload on their own.
        if (!reloadedSet.isEmpty() && !pathChangeChecker.canBeSkipped(reloadedSet)) {
            log.info("Reload triggered by " + reloadedSet);
            reloadRequired = true;
        }
        Object app = config.getJrApplication();
        if (app instanceof JrRootApplication && ((JrRootApplication) app).jrHasResourceChanges()) {
            log.info("Reload triggered by " + MiscUtil.identityToString(app) + " application class");
            reloadRequired = true;
        }
        if (reloadedSet.contains(config.getClass())) {
            log.info("Reload triggered by " + config.getClass() + " config class");
            // Refreshing before the rescan below lets both the rescan and the later container
            // reload see the reset configuration.
            config.refresh();
            reloadRequired = true;
        }
        // Just scans packages, returns set of newly discovered classes.
        Set<Class<?>> scanResult = new HashSet<Class<?>>(config.rescan());
        scanResult.removeAll(registeredClasses);
        if (!scanResult.isEmpty()) {
            log.info("Reload triggered by " + scanResult + " config rescan");
            reloadRequired = true;
        }
        return reloadRequired;
    }

    /**
     * This method tries to collect all the classes that are related to configuration:
     * the classes that just might be modified by a developer.
     *
     * @return set of Jersey 2 resource classes related to current configuration
     */
    private Set<Class<?>> collectClasses() {
        Set<Class<?>> collected = new HashSet<Class<?>>();
        addApplicationClass(collected, config);

        collected.addAll(config.getClasses());
        for (Object singleton : config.getSingletons()) {
            collected.add(singleton.getClass());
        }

        collected.addAll(getRegisteredClasses());

        // Widening to class hierarchies lets a reloaded superclass of a configured class also
        // match in scanForChanges.
        return ClassReflectionUtil.getClassHierarchies(collected);
    }

    /**
     * Adds the Jersey application class to the class collection. This method is invoked on the
     * root application instance, and recursively on any wrapped instances.
     *
     * @param collected class collection to store the classes
     * @param app          Jersey application declaration
     */
    private void addApplicationClass(Set<Class<?>> collected, Object app) {
        collected.add(app.getClass());
        if (app instanceof JrResourceConfig) {
            Object wrapped = ((JrResourceConfig) app).getJrApplication();
            // Stopping on null and on self-wrapping ends the recursion.
            if (wrapped != null && wrapped != app) {
                addApplicationClass(collected, wrapped);
            }
        }
    }

    /**
     * Using current config instance reflectively invokes getRegisteredClasses() to extract
     * the classes that were registered but not discovered otherwise.
     *
     * @return set of registered classes
     */
    private Set<Class<?>> getRegisteredClasses() {
        try {
            // Invoked reflectively because getRegisteredClasses is not on JrResourceConfig. Any
            // failure yields an empty set, so collection still completes.
            return (Set<Class<?>>) ReflectionUtil.invoke(config, "getRegisteredClasses");
        } catch (Exception e) {
            log.warn("ApplicationHandlerHelper#getRegisteredClasses", e);
            return Collections.emptySet();
        }
    }

    private static Class<?> loadOrNull(String name) {
        try {
            // Resolved through the loader of this class.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Its hooks do nothing, so a reloader built with a null container can serve as a harmless
     * fallback.
     */
    private static class NopReloader extends Jersey2Reloader {
        public NopReloader(JrContainer containerParam) {
            super(containerParam);
        }

        @Override
        public void destroy() {
        }

        @Override
        public void beforeRequest() {
        }
    }

}
