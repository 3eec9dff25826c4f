/*
 * Keeps a running Grails 4 application in step with classes that JRebel reloads, through one
 * shared instance that registers itself as a class-event listener and a cache cleaner. Class
 * changes are not applied right away: informOfClassChange queues a callback in the collector, and
 * beforeDispatch later runs every queued callback while holding the reload block monitor.
 * onClassEvent reinitializes changed service and controller classes, and jrClearCache empties JDK
 * and Spring reflection caches, reaching private static fields reflectively where no clearing API
 * is called. handleControllerOnChange and handleServiceOnChange re-register a changed class's
 * Spring bean definition through the beans closure of the controllers or services plugin.
 */
package org.zeroturnaround.jrebel.grails4;

import grails.core.GrailsApplication;
import grails.core.GrailsServiceClass;
import grails.plugins.GrailsPlugin;
import grails.plugins.GrailsPluginManager;
import grails.plugins.JrGrailsPluginManager;
import grails.spring.BeanBuilder;
import grails.util.Holders;

import groovy.lang.Closure;
import groovy.lang.GroovyObject;

import java.beans.Introspector;
import java.io.File;
import java.util.Map;
import java.util.Set;

import org.grails.core.DefaultGrailsControllerClass;
import org.grails.core.artefact.ControllerArtefactHandler;
import org.grails.core.artefact.ServiceArtefactHandler;
import org.grails.spring.DefaultBeanConfiguration;
import org.springframework.beans.CachedIntrospectionResults;
import org.springframework.boot.system.JavaVersion;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.grails4.util.FileChangeCallbackCollector;

public class Grails4Reloader implements ClassEventListener, CacheCleaner {
    private static final Logger log = LoggerFactory.getLogger(Grails4Plugin.PRODUCT_PREFIX);
    /**
     * These handlers are used only for their isArtefactClass checks in onClassEvent, so one static
     * instance of each is enough.
     */
    private static final ServiceArtefactHandler SERVICE_ARTEFACT_HANDLER = new ServiceArtefactHandler();
    private static final ControllerArtefactHandler CONTROLLER_ARTEFACT_HANDLER = new ControllerArtefactHandler();
    /**
     * Created eagerly when the class initializes, so the registrations in the constructor happen
     * once, on first use of the class.
     */
    private static final Grails4Reloader INSTANCE = new Grails4Reloader();
    /**
     * Holds the pending change callbacks: informOfClassChange adds to it and beforeDispatch drains
     * it.
     */
    private FileChangeCallbackCollector fileChangeCallbackCollector = new FileChangeCallbackCollector();

    private Grails4Reloader() {
        // The listener is registered wrapped by WeakUtil.weak, while the cache cleaner below is
        // given the instance itself.
        ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));
        IntegrationFactory.getInstance().addCacheCleaner(this);
    }

    public static Grails4Reloader getInstance() {
        return INSTANCE;
    }

    public FileChangeCallbackCollector getFileChangeCallbackCollector() {
        return fileChangeCallbackCollector;
    }

    /**
     * Runs all queued change callbacks under the reload block monitor. The outer finally releases
     * the monitor and the inner one stops the stopwatch even when a callback throws; the exception
     * still reaches the caller.
     */
    public void beforeDispatch () {
        try {
            log.debug("Reload started '{}'", Thread.currentThread());
            MonitorUtil.enter(Grails4Plugin.RELOAD_BLOCK_KEY);

            StopWatch sw = log.createStopWatch(Grails4Plugin.PRODUCT_PREFIX + ".reload");
            try {
                getFileChangeCallbackCollector().executeAllCallbacks();
            } finally {
                sw.stop();
            }
            log.debug("Reload ended '{}'", Thread.currentThread());
        } finally {
            MonitorUtil.exit(Grails4Plugin.RELOAD_BLOCK_KEY);
        }
    }

    /**
     * Defers the work: nothing happens here but queueing a callback, keyed by the changed class,
     * that runs on the next beforeDispatch.
     */
    public static void informOfClassChange(final File file, final Class<?> klass) {
        Grails4Reloader.getInstance().getFileChangeCallbackCollector().addCallback(
                new Runnable() {
                    @Override
                    public void run() {
                        // The plugin manager is looked up when the callback runs, not when it is
                        // queued, so the manager current at reload time is used; it must be a
                        // JrGrailsPluginManager or the cast fails.
                        GrailsPluginManager pluginManager = Holders.getPluginManager();

                        if (klass != null) {
                            log.info("InformOfClassChange for class '{}'", klass);
                            ((JrGrailsPluginManager) pluginManager).jrInformOfClassChange(file, klass);
                        }
                    }
                }, klass);
    }

    @Override
    public void onClassEvent(int eventType, Class<?> klass) {
        // Only event type 1 is handled, and classes whose names contain "_$$_" are skipped before
        // any timing starts.
        if (eventType != 1 ||
                klass.getName().contains("_$$_")) {
            return;
        }

        log.debug("Processing changed class {}", klass);

        StopWatch sw = log.createStopWatch(Grails4Plugin.PRODUCT_PREFIX + ".reinit_handler");
        try {
            // Only classes that the service or controller handler recognizes are reinitialized;
            // any other class is merely timed.
            if (SERVICE_ARTEFACT_HANDLER.isArtefactClass(klass) ||
                    CONTROLLER_ARTEFACT_HANDLER.isArtefactClass(klass)) {
                ReloaderFactory.getInstance().reinitClass(klass);
            }
        } finally {
            sw.stop();
        }
    }

    @Override
    public int priority() {
        return 0;
    }

    /**
     * Flushes the JavaBeans Introspector caches first, then the Spring and JNDI ones. Any
     * Exception is logged rather than rethrown, so a failed cleanup does not abort the reload;
     * Errors are not caught.
     */
    public void jrClearCache() {
        StopWatch sw = log.createStopWatch(Grails4Plugin.PRODUCT_PREFIX + ".cleanup_caches");
        try {
            Introspector.flushCaches();
            cleanupKnownCaches();
        } catch (Exception e) {
            log.error(e);
        } finally {
            sw.stop();
        }
    }

    private static void cleanupKnownCaches() throws Exception {
        ResolvableType.clearCache();
        cleanCachedIntrospectionResultsCache();
        ReflectionUtils.clearCache();
        clearAnnotationUtilsCache();

        // The JNDI ResourceManager cache is cleared only on Java versions older than 9, and the
        // class is looked up by name, so a missing class just ends in a debug log.
        if (!JavaVersion.getJavaVersion().isEqualOrNewerThan(JavaVersion.NINE)) {
            clear("com.sun.naming.internal.ResourceManager", "propertiesCache");
        }
    }

    private static void cleanCachedIntrospectionResultsCache() throws Exception {
        // Clears three static collections of CachedIntrospectionResults by field name, each
        // attempt failing quietly on its own.
        clear(CachedIntrospectionResults.class, "acceptedClassLoaders");
        clear(CachedIntrospectionResults.class, "strongClassCache");
        clear(CachedIntrospectionResults.class, "softClassCache");
    }

    private static void clearAnnotationUtilsCache() throws Exception {
        try {
            // Catching Throwable means linkage errors, not just exceptions, send control to the
            // reflective fallback below.
            AnnotationUtils.clearCache();
        } catch (Throwable ex) {
            // Fall back to clearing the cache fields directly
            clear(AnnotationUtils.class, "findAnnotationCache");
            clear(AnnotationUtils.class, "annotatedInterfaceCache");
        }
    }

    /**
     * Resolves the class by name; a failed lookup or any other Exception is logged at debug level
     * and swallowed.
     */
    private static void clear(String className, String fieldName) {
        try {
            clear(Class.forName(className), fieldName);
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to clear field " + className + " " + fieldName, ex);
            }
        }
    }

    /**
     * Empties the static field's value only if it is a Set or a Map; null or any other type is
     * left alone. Despite the throws clause, every Exception is caught and logged here.
     */
    private static void clear(Class<?> type, String fieldName) throws Exception {
        try {
            Object instance = ReflectionUtil.getFieldValue(type, fieldName);
            if (instance instanceof Set) {
                ((Set<?>) instance).clear();
            }
            if (instance instanceof Map) {
                ((Map<?, ?>) instance).clear();
            }
        }
        catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to clear field " + type + " " + fieldName, ex);
            }
        }
    }

    /**
     * Called when a controller class is changed; re-registers the bean definition of the controller.
     */
    public static void handleControllerOnChange(GrailsApplication application, GrailsPluginManager grailsPluginManager, Map<?, ?> event) {
        // The event's "source" entry must be a Class; anything else, including a missing entry,
        // ends the handler silently.
        if (!(event.get("source") instanceof Class)) {
            return;
        }
        final Class<?> klass = (Class<?>) event.get("source");
        // Classes that the application does not count as controllers are ignored, so the same
        // event can be offered to both handlers.
        if (!application.isArtefactOfType(ControllerArtefactHandler.TYPE, klass)) {
            return;
        }

        StopWatch sw = log.createStopWatch(Grails4Plugin.PRODUCT_PREFIX + ".controller_reload");
        try {
            log.info("Reloading controller for {}", klass);

            // Adding the artefact again makes the getArtefact call below return a controller class
            // built from the reloaded class.
            application.addArtefact(ControllerArtefactHandler.TYPE, klass);
            final DefaultGrailsControllerClass controller = (DefaultGrailsControllerClass) application.getArtefact(ControllerArtefactHandler.TYPE,
                    klass.getName());

            // Captured before the closures so the bean configuration sees it; defaults to true
            // when the controller has no lazyInit property.
            final Object lazyInit = controller.hasProperty("lazyInit") ? controller.getPropertyValue("lazyInit") : Boolean.valueOf(true);

            GrailsPlugin plugin = grailsPluginManager.getGrailsPlugin("controllers");
            GroovyObject controllers = plugin.getInstance();

            // The closure's delegate is the plugin's BeanBuilder; calling a method named after the
            // bean with the class and a configuration closure defines that bean in the builder's
            // DSL.
            controllers.invokeMethod("beans", new Closure<BeanBuilder>(null) {
                private static final long serialVersionUID = 1L;

                public BeanBuilder call() {
                    BeanBuilder bb = (BeanBuilder) getDelegate();
                    // The bean is named by the controller's full name, and the inner closure
                    // receives the bean configuration as its first argument.
                    bb.invokeMethod(controller.getFullName(), new Object[] {controller.getClazz(),
                            new Closure<Object>(null) {
                                private static final long serialVersionUID = 1L;

                                @Override
                                public Object call(Object ... args) {
                                    DefaultBeanConfiguration bc = (DefaultBeanConfiguration) args[0];
                                    bc.setProperty("lazyInit", lazyInit);
                                    bc.setProperty("scope", controller.getScope());
                                    bc.setProperty("autowire", "byName");

                                    // For prototype scope the dependency check is set to 0,
                                    // Spring's DEPENDENCY_CHECK_NONE.
                                    if ("prototype".equals(controller.getScope())) {
                                        bc.getBeanDefinition().setDependencyCheck(0);
                                    }
                                    return null;
                                }
                            }
                    });
                    return bb;
                }
            });
        } finally {
            sw.stop();
        }
    }

    /**
     * Called when a service class is changed; re-registers the bean definition of the service.
     */
    public static void handleServiceOnChange(GrailsApplication application, GrailsPluginManager grailsPluginManager, Map<?, ?> event) {
        if (!(event.get("source") instanceof Class)) {
            return;
        }
        final Class<?> klass = (Class<?>) event.get("source");
        if (!application.isArtefactOfType(ServiceArtefactHandler.TYPE, klass)) {
            return;
        }

        StopWatch sw = log.createStopWatch(Grails4Plugin.PRODUCT_PREFIX + ".service_reload");
        try {
            log.info("Reloading service for {}", klass);

            application.addArtefact(ServiceArtefactHandler.TYPE, klass);
            final GrailsServiceClass serviceClass = (GrailsServiceClass) application.getArtefact(ServiceArtefactHandler.TYPE, klass.getName());

            final Object lazyInit = serviceClass.hasProperty("lazyInit") ? serviceClass.getPropertyValue("lazyInit") : Boolean.valueOf(true);

            final String beanName;
            GrailsPlugin providingPlugin = grailsPluginManager.getPluginForClass(serviceClass.getClazz());
            // Plugin-provided services get the plugin name as a prefix unless the short name
            // already starts with it, ignoring case: a plugin "mail" with short name "Notifier"
            // gives "mailNotifier", while short name "MailSender" falls through to the property
            // name.
            if (providingPlugin != null && !serviceClass.getShortName().toLowerCase().startsWith(providingPlugin.getName().toLowerCase())) {
                beanName = providingPlugin.getName() + serviceClass.getShortName();
            }
            else {
                beanName = serviceClass.getPropertyName();
            }

            // Same DSL pattern as the controller handler, but run through the services plugin and
            // using the bean name derived above.
            GrailsPlugin plugin = grailsPluginManager.getGrailsPlugin("services");
            GroovyObject services = plugin.getInstance();
            services.invokeMethod("beans", new Closure<BeanBuilder>(null) {
                private static final long serialVersionUID = 1L;

                @Override
                public BeanBuilder call() {
                    BeanBuilder bb = (BeanBuilder) getDelegate();
                    bb.invokeMethod(beanName, new Object[] {serviceClass.getClazz(),
                            new Closure<Object>(null) {
                                private static final long serialVersionUID = 1L;

                                @Override
                                public Object call(Object ... args) {
                                    DefaultBeanConfiguration bc = (DefaultBeanConfiguration) args[0];
                                    bc.setProperty("lazyInit", lazyInit);
                                    // Unlike the controller path, scope is read from the service's
                                    // "scope" property each time the configuration closure runs.
                                    bc.setProperty("scope", serviceClass.getPropertyValue("scope"));
                                    bc.setProperty("autowire", "byName");
                                    return null;
                                }
                            }
                    });
                    // The builder is returned as the closure's result, as the Closure<BeanBuilder>
                    // type declares.
                    return bb;
                }
            });
        } finally {
            sw.stop();
        }
    }
}
