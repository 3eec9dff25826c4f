/*
 * Supports the Grails 2 reload integration through static hooks. A class-reload listener clears
 * bean and property caches and queues a plugin-manager notification in the application's
 * FileChangeCallbackCollector, which runs it later. Other helpers derive .class watch patterns
 * from .groovy ones, widen plugin interest checks, keep domain-class sets and validator bean
 * definitions consistent, and wire the reloader and project watcher into place.
 */
package org.zeroturnaround.jrebel.grails2.util;

import grails.spring.BeanBuilder;

import groovy.lang.GroovyObject;
import groovy.util.ConfigObject;
import groovy.util.ConfigSlurper;

import java.beans.Introspector;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.codehaus.groovy.grails.commons.ClassPropertyFetcher;
import org.codehaus.groovy.grails.commons.GrailsApplication;
import org.codehaus.groovy.grails.commons.GrailsDomainClass;
import org.codehaus.groovy.grails.plugins.AbstractGrailsPlugin;
import org.codehaus.groovy.grails.plugins.DefaultGrailsPlugin;
import org.codehaus.groovy.grails.plugins.GrailsPlugin;
import org.codehaus.groovy.grails.plugins.support.WatchPattern;
import org.springframework.beans.CachedIntrospectionResults;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.jrebel.grails2.Grails2Reloader;
import org.zeroturnaround.jrebel.grails2.JrGrailsApplication;
import org.zeroturnaround.jrebel.grails2.JrGrailsPlugin;
import org.zeroturnaround.jrebel.grails2.JrGrailsProjectWatcher;
import org.zeroturnaround.jrebel.grails2.JrPluginManager;

public class Grails2Util {

    private static final Logger log = LoggerFactory.getLogger("Grails2");

    public static final List<String> PATTERN_PREFIX_LIST = new ArrayList<String>();

    static {
        Grails2Util.PATTERN_PREFIX_LIST.add("file:./grails-app/controllers/");
        Grails2Util.PATTERN_PREFIX_LIST.add("file:./plugins/*/grails-app/taglib/");
        Grails2Util.PATTERN_PREFIX_LIST.add("file:./grails-app/services/");
        Grails2Util.PATTERN_PREFIX_LIST.add("file:./grails-app/conf/");
    }

    public static void registerClassReloadEventListener(final GrailsApplication application, final JrPluginManager pluginManager) {
        log.debug("Adding reload listener to GrailsPluginManager");
        // Each call adds one more listener to the global reloader, so calling this twice makes
        // every reload queue two notifications.
        ReloaderFactory.getInstance().addClassReloadListener(createEventListener(application, pluginManager));
    }

    private static ClassEventListener createEventListener(final GrailsApplication application, final JrPluginManager pluginManager) {
        return new ClassEventListener() {
            public void onClassEvent(int eventType, final Class<?> aClass) {
                // event type 1 is a class reload
                if (1 == eventType && aClass.getClassLoader() == pluginManager.getClass().getClassLoader() && !aClass.getName().contains("_$$_javassist_")) {
                    log.debug("Firing class reload event for {}", aClass.getName());
                    // Only classes the application lists as artefacts are re-initialised; the
                    // cache clearing and queued notification below apply to every class that
                    // passed the filter above.
                    if (getClasses().contains(aClass)) {
                        ReloaderFactory.getInstance().reinitClass(aClass);
                    }

                    // All three caches are cleared so that Spring, Grails and java.beans build
                    // their property metadata again from the reloaded class.
                    CachedIntrospectionResults.clearClassLoader(aClass.getClassLoader());
                    ClassPropertyFetcher.clearClassPropertyFetcherCache();
                    Introspector.flushFromCaches(aClass);

                    // The path comes from the class name only, so com.acme.BookController becomes
                    // the relative file com/acme/BookController.class; nothing checks that this
                    // file exists.
                    File sourceFile = new File(aClass.getName().replaceAll("\\.", "/") + ".class");
                    final File finalSourceFile = sourceFile;
                    // The plugin manager is not told yet: the runnable waits in the collector
                    // until executeAllCallbacks runs the batch, and the collector is looked up
                    // through the application's reloader at event time.
                    pluginManager.getJrGrailsApplication().getReloader().getCallbackCollector().addCallback(new Runnable() {
                        public void run() {
                            pluginManager.informOfClassChange(finalSourceFile, aClass);
                        }
                    }, aClass);
                }
            }

            // Artefacts are fetched again on every event, so classes added since registration are
            // included; a null array counts as empty.
            List<Class> getClasses() {
                Class[] allArtefacts = application.getAllArtefacts();
                return Arrays.asList(allArtefacts == null ? new Class[0] : allArtefacts);
            }

            public int priority() {
                return 0;
            }
        };
    }

    /**
     * Adds a .class watch pattern for the given .groovy pattern if it starts with one of the known prefixes.
     */
    public static void addClassFilePattern(List<String> patternList, String pattern) {
        // Prefixes are compared with startsWith, so the '*' in the plugins prefix only matches a
        // pattern containing that literal text; each matching prefix adds one derived pattern.
        for (String prefix : PATTERN_PREFIX_LIST) {
            if (Grails2Util.isPatternMatched(pattern, prefix)) {
                Grails2Util.addPattern(patternList, pattern, prefix);
            }
        }
    }

    /**
     * Adds a .class watch pattern to the list for each of its .groovy patterns that starts with one of the known prefixes.
     */
    public static void addClassFilePattern(List<String> patternList) {
        // Derived patterns go into a separate list first, because adding to patternList while
        // iterating it would throw ConcurrentModificationException; the originals stay and the
        // derived ones are appended.
        List<String> newPatterns = new ArrayList<String>();
        for (String originalPattern : patternList) {
            Grails2Util.addClassFilePattern(newPatterns, originalPattern);
        }
        patternList.addAll(newPatterns);
    }

    private static boolean isPatternMatched(String pattern, String prefix) {
        // Null patterns and patterns not ending in .groovy produce nothing.
        return pattern != null && pattern.startsWith(prefix)
                && pattern.endsWith(".groovy");
    }

    private static void addPattern(List<String> patternList, String pattern, String prefix) {
        String newPattern = pattern.substring(prefix.length()).replace(".groovy", ".class");
        log.debug("Adding new pattern to watch " + newPattern);
        patternList.add(newPattern);
    }

    public static boolean hasInterestIn(boolean originalResult, GrailsApplication grailsApplication, GrailsPlugin grailsPlugin, Class clazz, String filePath) {
        boolean result = originalResult;

        if (clazz != null) {
            // The plugin's own hasInterestInClassChange is consulted only when a class is given,
            // the original answer was false and the plugin instance is a JrGrailsPlugin; a true
            // original answer is never overridden.
            if (grailsPlugin != null && result == false) {
                GroovyObject pluginInstance = grailsPlugin.getInstance();
                if (pluginInstance instanceof JrGrailsPlugin) {
                    result |= ((JrGrailsPlugin) pluginInstance).hasInterestInClassChange(grailsApplication, clazz);
                }
            }
            if (result) {
                log.debug("Plugin {} is interested in class {} change", grailsPlugin.toString(), clazz.getName());
            } else {
                log.trace("Plugin {} is NOT interested in class {} change", grailsPlugin.toString(), clazz.getName());
            }
        } else {
            if (result) {
                log.debug("Plugin {} is interested in file '{}' change", grailsPlugin.toString(), filePath);
            } else {
                log.trace("Plugin {} is NOT interested in file '{}' change", grailsPlugin.toString(), filePath);
            }
        }

        return result;
    }

    public static boolean hasInterestInChange(boolean originalResult, DefaultGrailsPlugin plugin, List<WatchPattern> watchedResourcePatterns, String path) {
        // A true original answer is returned as is; otherwise the extended watch patterns are
        // tried in order and the first one matching the path decides.
        if (originalResult) {
            log.debug("Plugin {} is interested in file '{}'", plugin.toString(), path);
            return originalResult;
        }

        if (watchedResourcePatterns != null) {
            for (WatchPattern watchedResourcePattern : watchedResourcePatterns) {
                if (watchedResourcePattern.matchesPath(path)) {
                    log.debug("Plugin {} is interested in file '{}', extended pattern '{}' matched", new Object[]{plugin.toString(), path, watchedResourcePattern});
                    return true;
                }
            }
        }

        log.debug("Plugin {} is NOT interested in file '{}'", plugin.toString(), path);
        return false;
    }

    public static boolean filterSubDomainClasses(Set<GrailsDomainClass> subclasses, Object grailsDomainClass) {
        // Removes every entry whose class equals the given domain class's class before adding it,
        // so a reloaded class replaces its old entry instead of sitting beside it; the result is
        // that of Set.add.
        Class clazz = ((GrailsDomainClass) grailsDomainClass).getClazz();
        for (Iterator<GrailsDomainClass> iter = subclasses.iterator(); iter.hasNext();) {
            GrailsDomainClass gdc = iter.next();
            if (clazz.equals(gdc.getClazz())) {
                iter.remove();
            }
        }
        return subclasses.add((GrailsDomainClass) grailsDomainClass);
    }

    public static void fixDomainClassGrailsPluginScopingBug(GrailsPlugin plugin, BeanBuilder beanBuilder) {
        // Only DomainClassGrailsPlugin is touched. The first name X that has both an X +
        // "Validator" and an X + "DomainClass" bean is handled, and the method then returns, so at
        // most one validator changes per call.
        if ("org.codehaus.groovy.grails.plugins.DomainClassGrailsPlugin".equals(plugin.getPluginClass().getName())) {
            Set<String> beanNames = beanBuilder.getBeanDefinitions().keySet();
            for (String name : beanNames) {
                if (beanNames.contains(name + "Validator") && beanNames.contains(name + "DomainClass")) {
                    beanBuilder.getBeanDefinition(name + "DomainClass");
                    BeanDefinition validatorBeanDefinition = beanBuilder.getBeanDefinition(name + "Validator");
                    MutablePropertyValues values = validatorBeanDefinition.getPropertyValues();
                    for (PropertyValue propertyValue : values.getPropertyValues()) {
                        if ("domainClass".equals(propertyValue.getName())) {
                            // A validator that already has a domainClass property is left
                            // unchanged.
                            return;
                        }
                    }
                    // The reference is to the X + "DomainClass" bean in the same factory (toParent
                    // false), and the validator is made eager so that it is built with this
                    // property set.
                    values.add("domainClass", new RuntimeBeanReference(name + "DomainClass", false));
                    validatorBeanDefinition.setLazyInit(false);
                    return;
                }
            }
        }
    }

    public static void afterDoWithRuntimeConfiguration(AbstractGrailsPlugin grailsPlugin, GrailsApplication application) {
        // The plugin class name is compared with the plain string, so only a class with exactly
        // that name and no package matches; its configuration then gets grails.assets.precompiled
        // set to false.
        if ("AssetPipelineGrailsPlugin".equals(grailsPlugin.getPluginClass().getName())) {
            ConfigObject config = new ConfigSlurper().parse("grails.assets.precompiled = false");
            application.getConfig().merge(config);
        }
    }

    public static InputStream getOriginalResourceAsStream(ClassLoader classLoader, String resourceName) {
        Integration instance = IntegrationFactory.getInstance();
        // Only the first transparent resource is used; the result is null when there is none, when
        // its URL is null or when opening it fails, and the caller must close any stream returned.
        Enumeration<URL> resources = instance.getTransparentResources(classLoader, resourceName);
        if (resources.hasMoreElements()) {
            URL url = resources.nextElement();
            try {
                return (url != null ? url.openStream() : null);
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public static void initGrailsApplication(GrailsApplication grailsApplication, Grails2Reloader grails2Reloader) {
        // Any other GrailsApplication type is left without the reloader.
        if (grailsApplication instanceof JrGrailsApplication) {
            ((JrGrailsApplication) grailsApplication).setReloader(grails2Reloader);
        }
    }

    public static FileChangeCallbackCollector initGrailsProjectWatcher(JrGrailsProjectWatcher projectWatcher) {
        // Replaces any watcher stored earlier, and each call returns a new, empty collector.
        JrGrailsProjectWatcherHolder.setInstance(projectWatcher);
        return new FileChangeCallbackCollector();
    }
}
