/*
 * Reloads the CDI beans of OpenEJB modules before each request. The registered lifecycles are
 * copied first. Each of their modules is rescanned for new or removed annotated classes and for
 * changed beans.xml files. Every lifecycle found then has its bean classes checked for reload, is
 * restarted with the added and removed class names, and has its injection points reset through
 * OpenWebBeansReloaderUtil. The request listener stays registered while at least one lifecycle is
 * watched, and only modules recorded earlier with setEjbModule and having Beans take part. A
 * reflective handle to ReadDescriptors.readBeans is chosen once at class load and is used to
 * re-read changed beans.xml files.
 */
package org.zeroturnaround.jrebel.openwebbeans;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.openejb.OpenEJBException;
import org.apache.openejb.assembler.classic.EjbJarInfo;
import org.apache.openejb.config.AnnotationDeployer;
import org.apache.openejb.config.EjbModule;
import org.apache.openejb.config.ReadDescriptors;
import org.apache.openejb.jee.Beans;
import org.apache.webbeans.spi.ContainerLifecycle;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrAbstractOwbBean;
import org.zeroturnaround.jrebel.openwebbeans.openejb.JrBeans;
import org.zeroturnaround.jrebel.openwebbeans.openejb.JrBeansInfo;
import org.zeroturnaround.jrebel.openwebbeans.openejb.JrOpenEJBLifecycle;
import org.zeroturnaround.jrebel.openwebbeans.util.BeanChanges;
import org.zeroturnaround.jrebel.openwebbeans.util.BeansXmlChanges;
import org.zeroturnaround.jrebel.openwebbeans.xbean.AnnotationFinderHelper;
import org.zeroturnaround.jrebel.openwebbeans.xbean.JrAnnotationFinder;

/**
 * JRebel reloader for OpenWebBeans. Reloading is done before each request: detects new beans, changed bean classes and
 * changed/new/removed beans.xml per EJB module.
 */
public class OpenWebBeansReloader implements RequestListener {

    private static final Logger log = LoggerFactory.getInstance().productPrefix("OpenWebBeans");
    /**
     * Identity string of this class, used as the MonitorUtil key held during a rescan deploy so
     * isReloading can report it.
     */
    private static final String RELOAD_KEY = MiscUtil.identityToString(OpenWebBeansReloader.class);
    /**
     * Stays null if neither readBeans signature is found or ReadDescriptors cannot be loaded;
     * readBeans then logs an error and returns null.
     */
    private static final Method readDescriptorsReadBeans;
    /**
     * Set only when the URL-taking readBeans is the one found; it also turns off the
     * checkDuplicatedByBeansXml call during beans.xml merging.
     */
    private static boolean isOpenEJB40 = false;
    /**
     * The single listener that is added to and removed from request integration, however many
     * lifecycles exist.
     */
    private static final OpenWebBeansReloader instance;
    /**
     * Weak set, so a lifecycle no longer referenced elsewhere drops out; every access synchronizes
     * on the set itself.
     */
    private static final Set<JrOpenEJBLifecycle> openEJBLifecycles;
    /**
     * Keys are jar info objects compared by identity and held weakly, so an entry goes away with
     * its jar info.
     */
    private static final Map<Object, EjbModule> modules;
    /**
     * Set through registerDeployer; scanForChangedBeans calls deploy on it whenever a rescan
     * reports new classes, so it must be registered by then.
     */
    private static volatile AnnotationDeployer.DiscoverAnnotatedBeans discoverAnnotatedBeans = null;

    static {
        instance = new OpenWebBeansReloader();
        Method m = null;
        try {
            // The InputStream signature is tried first; the URL signature is the fallback.
            m = ReadDescriptors.class.getDeclaredMethod("readBeans", InputStream.class);
        } catch (Exception e) {
            try {
                m = ReadDescriptors.class.getDeclaredMethod("readBeans", URL.class);
                isOpenEJB40 = true;
            } catch (Exception e2) {
                log.error("ReadDescriptors.readBeans not found");
            }
        } catch (NoClassDefFoundError e) {
            log.info("WAS: " + e.getMessage());
        }
        readDescriptorsReadBeans = m;

        openEJBLifecycles = WeakUtil.createWeakHashSet();
        modules = Collections.synchronizedMap(new WeakIdentityHashMap());
    }

    // Registers the deployer used to discover annotated beans of rescanned modules.
    public static void registerDeployer(AnnotationDeployer.DiscoverAnnotatedBeans value) {
        discoverAnnotatedBeans = value;
    }

    /**
     * Adds JrOpenEJBLifecycle to the set of watched lifecycles and registers the request listener for the first one.
     */
    public static void registerOpenEJBLifecycle(ContainerLifecycle openEJBLifecycle) {
        synchronized (openEJBLifecycles) {
            // The listener is added only when the set goes from empty to non-empty, so repeated
            // registrations never add it twice.
            if (openEJBLifecycles.isEmpty()) {
                RequestIntegrationFactory.getInstance().addRequestListener(instance);
            }
            JrOpenEJBLifecycle lc = (JrOpenEJBLifecycle) openEJBLifecycle;
            // The result is ignored here; the call happens before the lifecycle becomes visible to
            // beforeRequest.
            lc.checkReloadPeriod();
            openEJBLifecycles.add(lc);
        }
    }

    /**
     * Removes JrOpenEJBLifecycle from the set of watched lifecycles and unregisters the request listener after the last one.
     */
    public static void removeOpenEJBLifecycle(ContainerLifecycle openEJBLifecycle) {
        synchronized (openEJBLifecycles) {
            openEJBLifecycles.remove((JrOpenEJBLifecycle) openEJBLifecycle);
            // Only removing the last lifecycle unregisters the listener.
            if (openEJBLifecycles.isEmpty()) {
                RequestIntegrationFactory.getInstance().removeRequestListener(instance);
            }
        }
    }

    @Override
    public boolean rawRequest(Object context, Object request, Object response) {
        // Returning false leaves raw request handling to others.
        return false;
    }

    /**
     * Builds a module-to-lifecycles map, since one module may belong to several lifecycles. It
     * computes changes per module and then works in two passes: class reload checks for all
     * lifecycles finish before any restart begins. A restart that throws ends the pass, and later
     * lifecycles are skipped until the next request.
     */
    @Override
    public void beforeRequest() {
        StopWatch sw = log.createStopWatch("reload");
        try {
            Map<EjbModule, List<JrOpenEJBLifecycle>> modulesToOpenEJBLifecycle = new HashMap<>();
            Map<Beans, JrBeansInfo> beansToBeansInfo = new HashMap<>();
            Set<JrOpenEJBLifecycle> local;
            synchronized (openEJBLifecycles) {
                // The copy lets the scan run without the lock, so registration and removal are not
                // blocked during reloading.
                local = new HashSet<>(openEJBLifecycles);
            }
            for (JrOpenEJBLifecycle o : local) {
                // A lifecycle is skipped when checkReloadPeriod returns false or its class loader
                // reports it is not started.
                if (!o.checkReloadPeriod() || (!isStarted(o.getApplicationClassLoader()))) {
                    continue;
                }
                for (EjbJarInfo eji : o.getEjbJarInfos()) {
                    EjbModule m = getEjbModule(eji);
                    if (m == null || m.getBeans() == null) {
                        continue;
                    }
                    List<JrOpenEJBLifecycle> lifecycles = modulesToOpenEJBLifecycle.get(m);
                    if (lifecycles == null) {
                        lifecycles = new ArrayList<>();
                        modulesToOpenEJBLifecycle.put(m, lifecycles);
                    }
                    lifecycles.add(o);
                    // Keyed by the module's current Beans object, which is how
                    // addBeansFromBeansXml and scanForChangedBeans later find the JrBeansInfo.
                    beansToBeansInfo.put(m.getBeans(), (JrBeansInfo) eji.beans);
                }
            }

            log.debug("We scan now " + modulesToOpenEJBLifecycle.size() + " modules");

            // getChanges gives an entry to every collected lifecycle, even one whose modules show
            // no change, so each is checked and restarted below.
            Map<JrOpenEJBLifecycle, List<BeanChanges>> changes = getChanges(modulesToOpenEJBLifecycle, beansToBeansInfo);
            for (Map.Entry<JrOpenEJBLifecycle, List<BeanChanges>> entry : changes.entrySet()) {
                JrOpenEJBLifecycle lifecycle = entry.getKey();
                checkAndReloadAllExistingBeans(lifecycle);
            }

            for (Map.Entry<JrOpenEJBLifecycle, List<BeanChanges>> entry : changes.entrySet()) {
                JrOpenEJBLifecycle lifecycle = entry.getKey();

                List<BeanChanges> beanChanges = entry.getValue();
                Set<String> addedClasses = new HashSet<>();
                Set<String> removedClasses = new HashSet<>();

                for (BeanChanges change : beanChanges) {
                    log.trace(change.toString());
                    addedClasses.addAll(change.getAddedClasses());
                    removedClasses.addAll(change.getRemovedClasses());
                    // Removed beans and removed classes are merged into one set, because
                    // restartApplication takes a single removed set.
                    removedClasses.addAll(change.getRemovedBeans());
                }

                Set<String> changedClasses;

                try {
                    log.info("start (Restart Application) {}", lifecycle);
                    if (!addedClasses.isEmpty()) {
                        // More than 10 names are logged as a count, for example 12 names log as
                        // "12 classes".
                        log.info("added classes: " + ((addedClasses.size() > 10) ? addedClasses.size() + " classes" : addedClasses.toString()));
                    }
                    if (!removedClasses.isEmpty()) {
                        log.info("removed classes: " + ((removedClasses.size() > 10) ? removedClasses.size() + " classes" : removedClasses.toString()));
                    }
                    // The returned changed class names, together with the added ones, drive the
                    // injection point reset below. If this throws, the finally still logs the stop
                    // and the exception leaves beforeRequest.
                    changedClasses = lifecycle.restartApplication(addedClasses, removedClasses);
                } finally {
                    log.info("stop (Restart Application) {}", lifecycle);
                }
                OpenWebBeansReloaderUtil.resetInjectionPoints(lifecycle.getBeanManager(), addedClasses, changedClasses);
            }
        } finally {
            if (sw != null) {
                sw.stop();
            }
        }
    }

    /**
     * Remembers the EjbModule of the given jar info so that later scans can find the module's Beans without locating them again.
     */
    public static void setEjbModule(Object jarInfo, EjbModule ejbModule) {
        // Identity keyed, so only the same jar info object finds this module again.
        modules.put(jarInfo, ejbModule);
    }

    /**
     * Get EjbModule the EjbJarInfo was attached to previously.
     *
     * @see #setEjbModule(Object, EjbModule)
     */
    public static EjbModule getEjbModule(Object jarInfo) {
        // Returns null when nothing was recorded or the jar info was collected; beforeRequest then
        // skips the module.
        return modules.get(jarInfo);
    }

    /**
     * Only beans of type JrAbstractOwbBean are passed to JRebel's checkAndReload; other beans are
     * left alone.
     */
    private void checkAndReloadAllExistingBeans(JrOpenEJBLifecycle lifecycle) {
        // let JRebel check each bean class and reload it if it has changed
        for (Object bean : lifecycle.getBeanManager().getBeans()) {
            if (bean instanceof JrAbstractOwbBean) {
                ReloaderFactory.getInstance().checkAndReload(((JrAbstractOwbBean) bean).jrGetBeanClass());
            }
        }
    }

    /**
     * Each module's BeanChanges is computed once and the same object is appended to the list of
     * every lifecycle sharing that module.
     */
    private Map<JrOpenEJBLifecycle, List<BeanChanges>> getChanges(Map<EjbModule, List<JrOpenEJBLifecycle>> modulesToOpenEJBLifecycle,
                                                                  Map<Beans, JrBeansInfo> beansToBeansInfo) {
        Map<JrOpenEJBLifecycle, List<BeanChanges>> changesMap = new HashMap<>();

        for (Map.Entry<EjbModule, List<JrOpenEJBLifecycle>> entry : modulesToOpenEJBLifecycle.entrySet()) {
            EjbModule module = entry.getKey();
            List<JrOpenEJBLifecycle> lifecycles = entry.getValue();
            BeanChanges changes = addBeansFromBeansXml(module, beansToBeansInfo);
            for (JrOpenEJBLifecycle lifecycle : lifecycles) {
                List<BeanChanges> changesList = changesMap.get(lifecycle);
                if (changesList == null) {
                    changesList = new ArrayList<>();
                    changesMap.put(lifecycle, changesList);
                }
                changesList.add(changes);
            }
        }
        return changesMap;
    }

    /**
     * A null loader counts as not started. Any reflective failure, such as a loader class without
     * a public isStarted method, counts as started, so only a loader that answers false is
     * skipped.
     */
    private final boolean isStarted(ClassLoader cl) {
        if (cl == null) {
            return false;
        }
        try {
            Method m = cl.getClass().getMethod("isStarted");
            m.setAccessible(true);
            return (Boolean) m.invoke(cl);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The JrBeansInfo is looked up with the module's Beans before the annotation rescan. When
     * beans.xml URLs changed, a fresh Beans is built by merging every re-read file, and it
     * replaces the module's Beans only if it differs from the previous one.
     */
    private BeanChanges addBeansFromBeansXml(EjbModule module, Map<Beans, JrBeansInfo> beansToBeansInfo) {
        JrBeansInfo beansInfo = beansToBeansInfo.get(module.getBeans());
        BeanAnnotationChanges beanChanges = scanForChangedBeans(beansToBeansInfo, module);
        JrBeans previousBeansXml = (JrBeans) module.getBeans();
        JrBeans updatedBeansXml = createEmptyBeans();
        // A null set means no beans.xml changed, which leads to NO_CHANGES below.
        Set<URL> urls = previousBeansXml.getUrlsIfChanged();
        if (urls != null) {
            for (URL url : urls) {
                log.trace("found dirty, now we re-read: {}", url);
                Beans beans = readBeansXml(url);
                // A file that cannot be read is skipped, so its classes are missing from the
                // merged result.
                if (beans != null) {
                    updatedBeansXml.mergeClasses(url, beans);
                    if (!isOpenEJB40) {
                        ReadDescriptors.checkDuplicatedByBeansXml(beans, (Beans) updatedBeansXml);
                    }
                }
            }

            BeansXmlChanges xmlChanges = new BeansXmlChanges(updatedBeansXml, previousBeansXml);
            // The swap happens only on a real difference, but the computed xmlChanges is returned
            // either way.
            if (xmlChanges.isBeansXmlChanged()) {
                updateBeansXml(module, beansInfo, updatedBeansXml);
            }
            return new BeanChanges(beanChanges.newClasses, xmlChanges, beanChanges.removedClasses);
        }
        return new BeanChanges(beanChanges.newClasses, BeansXmlChanges.NO_CHANGES, beanChanges.removedClasses);
    }

    /**
     * CompositeBeans is looked up by name so this runs where that class is absent; any failure
     * falls back to a plain Beans. The casts hold only if both classes implement JrBeans.
     */
    private JrBeans createEmptyBeans() {
        try {
            Class<?> compositeBeansClass = Class.forName("org.apache.openejb.cdi.CompositeBeans");
            return (JrBeans) compositeBeansClass.newInstance();
        } catch (ClassNotFoundException e) {
            // CompositeBeans not available, fall back to plain Beans
        } catch (InstantiationException e) {
            log.error("Failed to instantiate CompositeBeans", e);
        } catch (IllegalAccessException e) {
            log.error("Failed to instantiate CompositeBeans", e);
        }
        return (JrBeans) new Beans();
    }

    /**
     * The same object is handed to both the info and the module, so later lookups by
     * module.getBeans() match what the info holds.
     */
    private void updateBeansXml(EjbModule module, JrBeansInfo beansInfo, JrBeans updatedBeansXml) {
        beansInfo.jrUpdate((Beans) updatedBeansXml);
        module.setBeans((Beans) updatedBeansXml);
    }

    /**
     * Rescans only when the finder is a JrAnnotationFinder whose helper reports a successful
     * rescan; any other case, or an OpenEJBException during deploy, yields two empty sets.
     */
    private BeanAnnotationChanges scanForChangedBeans(Map<Beans, JrBeansInfo> beansToBeansInfo, EjbModule module) {

        Object f = module.getFinder();
        Beans beans = module.getBeans();
        log.debug("Scanning module {} with finder {} and beans {}",
                new Object[]{MiscUtil.identityToString(module), MiscUtil.identityToString(f), beans});

        if (f instanceof JrAnnotationFinder) {
            AnnotationFinderHelper finder = ((JrAnnotationFinder) f).getAnnotationFinderHelper();
            if (finder != null && finder.rescan()) {
                Set<String> newClasses = finder.newClasses();
                if (newClasses != null) {
                    for (String s : newClasses) {
                        log.info("new classes from rescan: {}", s);
                    }
                }
                try {
                    // Holding the key makes isReloading return true during the deploy and the
                    // managed class update.
                    MonitorUtil.enter(RELOAD_KEY);
                    if (newClasses != null) {
                        discoverAnnotatedBeans.deploy(module);
                    }

                    // beans changed, collect all changes
                    JrBeansInfo beansInfo = beansToBeansInfo.get(module.getBeans());
                    // The set of new bean names is extended in place with new beans of classes
                    // that already existed.
                    Set<String> newBeans = beansInfo.jrUpdateManagedClasses(module.getBeans());
                    Set<String> newBeansOfExistingClasses = finder.getNewBeansOfExistingClasses();

                    if (newBeansOfExistingClasses != null) {
                        newBeans.addAll(newBeansOfExistingClasses);
                    }

                    for (String s : newBeans) {
                        log.info("New beans in classes: {}", s);
                    }
                    Set<String> removedAnnotationBeanClasses = finder.getRemovedAnnotationBeanClasses();
                    if (removedAnnotationBeanClasses != null) {
                        for (String removedAnnotationBeanClass : removedAnnotationBeanClasses) {
                            log.info("Removed beans of class: {}", removedAnnotationBeanClass);
                        }
                        // When the finder gives no removed classes, an empty set is used instead.
                        return new BeanAnnotationChanges(newBeans, removedAnnotationBeanClasses);
                    }
                    return new BeanAnnotationChanges(newBeans, Collections.<String> emptySet());
                } catch (OpenEJBException e) {
                    log.info("Reloading EJB failed", e);
                } finally {
                    MonitorUtil.exit(RELOAD_KEY);
                    // The finder is reset after every rescan that returned true, including when
                    // deploy threw.
                    finder.reset();
                }
            }
        }
        return new BeanAnnotationChanges(Collections.<String> emptySet(), Collections.<String> emptySet());
    }

    /**
     * Pairs the new bean class names with the removed bean class names found by one annotation
     * rescan.
     */
    private static class BeanAnnotationChanges {

        private final Set<String> newClasses;
        private final Set<String> removedClasses;

        public BeanAnnotationChanges(Set<String> newClasses, Set<String> removedClasses) {
            this.newClasses = newClasses;
            this.removedClasses = removedClasses;
        }

        public Set<String> getNewClasses() {
            return newClasses;
        }

        public Set<String> getRemovedClasses() {
            return removedClasses;
        }

    }

    @Override
    public void requestFinally() {
    }

    @Override
    public int priority() {
        return 0;
    }

    /**
     * Picks the call form from the handle's parameter type. The URL form is invoked directly;
     * otherwise a stream is opened here and closed in the finally. An invocation failure is logged
     * and null is returned.
     */
    private Beans readBeans(URL u) {
        Object result = null;
        InputStream in = null;
        try {
            try {
                if (readDescriptorsReadBeans.getParameterTypes()[0].equals(URL.class)) {
                    result = readDescriptorsReadBeans.invoke(null, u);
                } else {
                    in = u.openStream();
                    result = readDescriptorsReadBeans.invoke(null, in);
                }
            } catch (Exception e) {
                log.error("invoke of readbeans failed with: {}", e.getMessage());
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return (Beans) result;
    }

    /**
     * Returns null on any exception, which addBeansFromBeansXml treats as an unreadable file.
     */
    private Beans readBeansXml(URL url) {
        try {
            return readBeans(url);
        } catch (Exception e) {
            log.error(e);
        }
        return null;
    }

    /**
     * Based on rebel.xml, prepends the class path directories configured for the given URLs.
     */
    public static URL[] addRebelDirs(File war, URL[] urls) {
        // Results start as a copy of urls; each source directory is inserted at index 0. For
        // example, urls [a, b] with a's sources [d1, d2] yield [d2, d1, a, b].
        List<URL> results = new ArrayList<>();
        results.addAll(Arrays.asList(urls));
        for (URL url : urls) {
            RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
            if (sources != null) {
                for (RebelSource s : sources) {
                    try {
                        results.add(0, s.getDir().toURI().toURL());
                    } catch (MalformedURLException e) {
                        log.debug("Error with parsing:" + s.getDir(), e);
                    }
                }
            }
        }
        return results.toArray(new URL[results.size()]);
    }

    /**
     * Based on rebel.xml, map all files in URLs map to file system paths to support development directories integration.
     */
    public static void remapRebelFiles(File war, Map<String, URL> map) {
        // Each key is resolved as a path under WEB-INF/. For example, "beans.xml" is checked as
        // dir/WEB-INF/beans.xml. Every accepting source whose file exists overwrites the value, so
        // the last match wins.
        RebelSource[] rebelWebSources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(war);
        if (rebelWebSources != null) {
            for (Map.Entry<String, URL> entry : map.entrySet()) {
                String file = entry.getKey();
                String fullFile = "WEB-INF/" + file;
                for (RebelSource rebelSource : rebelWebSources) {
                    if (rebelSource.acceptPath(fullFile)) {
                        File dir = rebelSource.getDir();
                        File finalFile = new File(dir, fullFile);
                        if (finalFile.exists()) {
                            try {
                                URL u = finalFile.toURI().toURL();
                                log.debug("Remap {} to {}", entry.getValue(), u);
                                // Replacing the value of an existing key is not a structural
                                // change, so the entrySet iteration continues normally.
                                map.put(file, u);
                            } catch (MalformedURLException e) {
                                log.debug("Couldn't get URL for: {}", finalFile);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True only while scanForChangedBeans holds the monitor key around its deploy and managed
     * class update.
     */
    public static boolean isReloading() {
        return MonitorUtil.isActive(RELOAD_KEY);
    }
}
