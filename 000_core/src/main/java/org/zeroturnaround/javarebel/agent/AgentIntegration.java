package org.zeroturnaround.javarebel.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.MiscIntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.AfterMainCallback;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;

/**
 * The agent's {@link Integration}: starts the listed plug-ins and runs their processors on each
 * class as it loads.
 */
public class AgentIntegration implements Integration {

  public static final String PLUGIN_LIST = "META-INF/services/" + Plugin.class.getName();

  private static final Logger log = LoggerFactory.getInstance();

  /** The key under which processors for every class are kept. */
  private static final String ANY_CLASS = "*";

  private final Map<String, List<ClassBytecodeProcessor>> processors = new ConcurrentHashMap<String, List<ClassBytecodeProcessor>>();
  private final Map<String, List<ClassBytecodeProcessor>> bootProcessors = new ConcurrentHashMap<String, List<ClassBytecodeProcessor>>();

  public void addIntegrationProcessor(String classname, ClassBytecodeProcessor processor) {
    add(processors, classname, processor);
  }

  public void addIntegrationProcessor(String[] classnames, ClassBytecodeProcessor processor) {
    for (String classname : classnames)
      add(processors, classname, processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, String classname, ClassBytecodeProcessor processor) {
    add(processors, classname, processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classnames, ClassBytecodeProcessor processor) {
    addIntegrationProcessor(classnames, processor);
  }

  public void addBootClassProcessor(String classname, ClassBytecodeProcessor processor) {
    add(bootProcessors, classname, processor);
  }

  /** @return the boot classes that processors are registered for by name (for the bootstrap jar) */
  Set<String> getBootClassNames() {
    Set<String> names = new LinkedHashSet<String>(bootProcessors.keySet());
    names.remove(ANY_CLASS);
    return names;
  }

  public void addIntegrationProcessor(ClassLoader cl, ClassBytecodeProcessor processor, boolean includeBootClasses) {
    addIntegrationProcessor(processor, includeBootClasses);
  }

  public void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean includeBootClasses) {
    add(processors, ANY_CLASS, processor);
    if (includeBootClasses)
      add(bootProcessors, ANY_CLASS, processor);
  }

  private final Set<CacheCleaner> cacheCleaners = Collections.synchronizedSet(WeakUtil.<CacheCleaner>createWeakHashSet());

  /** Clears the caches of the cleaners added, after each class reload. */
  private final ClassEventListener cacheClearer = new ClassEventListener() {
    public void onClassEvent(int eventType, Class<?> klass) {
      for (CacheCleaner cleaner : cacheCleaners.toArray(new CacheCleaner[0]))
        cleaner.jrClearCache();
    }

    public int priority() {
      return PRIORITY_CORE;
    }
  };

  private boolean cacheClearerAdded;

  public void addCacheCleaner(CacheCleaner cleaner) {
    synchronized (cacheCleaners) {
      if (!cacheClearerAdded)
        ReloaderFactory.getInstance().addClassReloadListener(cacheClearer);
      cacheClearerAdded = true;
      cacheCleaners.add(cleaner);
    }
  }

  /** The class file sources of the class loaders registered, held as long as the loaders. */
  private final Map<ClassLoader, ClassResourceSource> registeredLoaders = Collections.synchronizedMap(new WeakHashMap<ClassLoader, ClassResourceSource>());

  public void registerClassLoader(ClassLoader cl, ClassResourceSource source) {
    registeredLoaders.put(cl, source);
  }

  /** @return the class file source registered for the loader, or null. */
  ClassResourceSource getRegisteredSource(ClassLoader cl) {
    return registeredLoaders.get(cl);
  }

  public RebelSource[] getRebelSources(ClassLoader cl) {
    List<RebelSource> result = new ArrayList<RebelSource>();
    try {
      for (Enumeration<URL> e = cl.getResources("rebel.xml"); e.hasMoreElements();) {
        RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(classPathEntry(e.nextElement(), "rebel.xml"));
        if (sources != null)
          result.addAll(Arrays.asList(sources));
      }
    }
    catch (IOException e) {
      log.error("Could not list the rebel.xml files of {}", cl, e);
    }
    return result.isEmpty() ? null : result.toArray(new RebelSource[result.size()]);
  }

  public URL[] getRebelURLs(ClassLoader cl) {
    return AgentServletIntegration.toURLs(getRebelSources(cl));
  }

  /** The classes defined through {@link #defineReloadableClass}, by loader and name. */
  private final Map<ClassLoader, Map<String, WeakReference<Class<?>>>> reloadableClasses = new WeakHashMap<ClassLoader, Map<String, WeakReference<Class<?>>>>();

  public Class<?> defineReloadableClass(ClassLoader cl, String name, byte[] bytecode, ProtectionDomain pd) {
    try {
      Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
      define.setAccessible(true);
      Class<?> klass = (Class<?>) define.invoke(cl, name, bytecode, 0, bytecode.length, pd);
      synchronized (reloadableClasses) {
        Map<String, WeakReference<Class<?>>> classes = reloadableClasses.get(cl);
        if (classes == null)
          reloadableClasses.put(cl, classes = new HashMap<String, WeakReference<Class<?>>>());
        classes.put(name, new WeakReference<Class<?>>(klass));
      }
      if (ReloaderFactory.getInstance() instanceof AgentReloader)
        ((AgentReloader) ReloaderFactory.getInstance()).track(klass, bytecode);
      return klass;
    }
    catch (Exception e) {
      // the callers then define the class as the loader does
      Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
      log.warn("Could not define {} in {}: {}", name, cl, cause.toString());
      return null;
    }
  }

  public Class<?> findReloadableClass(ClassLoader cl, String name) {
    synchronized (reloadableClasses) {
      Map<String, WeakReference<Class<?>>> classes = reloadableClasses.get(cl);
      WeakReference<Class<?>> ref = classes == null ? null : classes.get(name);
      return ref == null ? null : ref.get();
    }
  }

  public void redefineReloadableClass(Class<?> klass, byte[] bytecode) {
    if (AgentReloader.getInstrumentation() == null)
      log.warn("Could not reload class {}: the agent has no instrumentation", klass.getName());
    else
      AgentReloader.redefine(klass, bytecode);
  }

  /** A class that defineReloadableClass defined takes the bytes on its next check (at once where checkNow is true). */
  public void redefineReloadableClass(Class<?> klass, byte[] bytecode, boolean checkNow) {
    if (!(ReloaderFactory.getInstance() instanceof AgentReloader) || !((AgentReloader) ReloaderFactory.getInstance()).setNextBytes(klass, bytecode))
      redefineReloadableClass(klass, bytecode);
    if (checkNow)
      ReloaderFactory.getInstance().checkAndReload(klass);
  }

  public URL findResource(ClassLoader cl, String name) {
    Enumeration<URL> urls = getTransparentResources(cl, name);
    return urls.hasMoreElements() ? urls.nextElement() : null;
  }

  public Enumeration<URL> getTransparentResources(ClassLoader cl, String name) {
    List<URL> result = new ArrayList<URL>();
    try {
      for (Enumeration<URL> e = cl.getResources(name); e.hasMoreElements();) {
        URL url = e.nextElement();
        result.add(fromRebelFolder(url, name));
      }
    }
    catch (IOException e) {
      log.error("Could not list the resources {} of {}", name, cl, e);
    }
    return Collections.enumeration(result);
  }

  /** The resource in a rebel.xml folder of the class path entry that the URL comes from, or the URL. */
  private static URL fromRebelFolder(URL url, String name) throws IOException {
    String resource = name.startsWith("/") ? name.substring(1) : name;
    URL entry = classPathEntry(url, resource);
    if (entry == null)
      return url;
    File file = inRebelFolders(RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(entry), resource);
    return file != null ? file.toURI().toURL() : url;
  }

  /** The file of the resource in the first of the rebel.xml folders that has it, or null. */
  private static File inRebelFolders(RebelSource[] sources, String resource) {
    for (int i = 0; sources != null && i < sources.length; i++) {
      File file = new File(sources[i].getDir(), resource);
      if (sources[i].acceptPath(resource) && file.exists())
        return file;
    }
    return null;
  }

  /** The class path entry (folder or jar) that the URL of the resource comes from; null where the URL doesn't tell. */
  private static URL classPathEntry(URL url, String resource) throws IOException {
    if (ResourceUtils.isJarURL(url))
      return ResourceUtils.extractJarFileURL(url);
    String path = url.toString();
    return path.endsWith(resource) ? new URL(path.substring(0, path.length() - resource.length())) : null;
  }

  public boolean isResourceReplaced(ClassLoader cl, String name) {
    return inRebelFolders(getRebelSources(cl), name.startsWith("/") ? name.substring(1) : name) != null;
  }

  /** The destruction listeners of each class loader, held as long as the loader. */
  private final Map<ClassLoader, List<ClassLoaderDestructionListener>> destructionListeners = new WeakHashMap<ClassLoader, List<ClassLoaderDestructionListener>>();

  public void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener) {
    synchronized (destructionListeners) {
      List<ClassLoaderDestructionListener> list = destructionListeners.get(cl);
      if (list == null)
        destructionListeners.put(cl, list = new ArrayList<ClassLoaderDestructionListener>());
      list.add(listener);
    }
  }

  /** Tells the destruction listeners of the class loader, once, that it is destroyed (see {@link AgentHooks}). */
  public void classLoaderDestroyed(ClassLoader cl) {
    List<ClassLoaderDestructionListener> list;
    synchronized (destructionListeners) {
      list = destructionListeners.remove(cl);
    }
    for (int i = 0; list != null && i < list.size(); i++) {
      try {
        list.get(i).onDestroy(cl);
      }
      catch (Throwable e) {
        log.error("Destruction listener {} failed", list.get(i), e);
      }
    }
  }

  /** The callbacks waiting for the application's main class; null once it started. */
  private List<AfterMainCallback> afterMainCallbacks = new ArrayList<AfterMainCallback>();

  public void addAfterMainCallback(AfterMainCallback callback) {
    synchronized (this) {
      if (afterMainCallbacks != null) {
        afterMainCallbacks.add(callback);
        return;
      }
    }
    callback.afterMainCalled();
  }

  /** Runs the after-main callbacks, once: the application's main class starts (see {@link AgentHooks}). */
  public void mainStarted() {
    List<AfterMainCallback> callbacks;
    synchronized (this) {
      callbacks = afterMainCallbacks;
      afterMainCallbacks = null;
    }
    for (int i = 0; callbacks != null && i < callbacks.size(); i++) {
      try {
        callbacks.get(i).afterMainCalled();
      }
      catch (Throwable e) {
        log.error("After-main callback {} failed", callbacks.get(i), e);
      }
    }
  }

  private static void add(Map<String, List<ClassBytecodeProcessor>> map, String classname, ClassBytecodeProcessor processor) {
    synchronized (map) {
      List<ClassBytecodeProcessor> list = map.get(classname);
      if (list == null) {
        list = new CopyOnWriteArrayList<ClassBytecodeProcessor>();
        map.put(classname, list);
      }
      list.add(processor);
    }
  }

  /**
   * Runs the processors registered for the class, in the order they were added; boot class
   * processors only for classes of the bootstrap or platform loader; processors for every class
   * first.
   *
   * @return the processed bytes, or null where no processor is registered for the class.
   */
  public byte[] process(ClassLoader loader, String classname, byte[] bytecode) {
    List<ClassBytecodeProcessor> list = new ArrayList<ClassBytecodeProcessor>();
    if (loader == null || loader == ClassLoader.getSystemClassLoader().getParent()) {
      addAll(list, bootProcessors.get(ANY_CLASS));
      addAll(list, bootProcessors.get(classname));
    }
    else
      addAll(list, processors.get(ANY_CLASS));
    addAll(list, processors.get(classname));
    if (list.isEmpty())
      return null;
    byte[] result = bytecode;
    for (ClassBytecodeProcessor processor : list) {
      byte[] before = result;
      result = processor.process(loader, classname, result);
      if (!Arrays.equals(before, result))
        log.info("Processed {} with {}", classname, processor.getClass().getName());
    }
    return result;
  }

  private static void addAll(List<ClassBytecodeProcessor> to, List<ClassBytecodeProcessor> from) {
    if (from != null)
      to.addAll(from);
  }

  /**
   * Creates each plug-in of the plug-in list found through the given loader, and starts those
   * whose dependencies are found in the application's class loader.
   *
   * @return the plug-ins started.
   */
  public List<Plugin> startPlugins(ClassLoader pluginLoader, ClassLoader appLoader, ClassResourceSource crs) {
    List<Plugin> started = new ArrayList<Plugin>();
    this.appLoader = appLoader;
    for (String className : readPluginList(pluginLoader)) {
      Plugin plugin;
      try {
        plugin = (Plugin) Class.forName(className, true, pluginLoader).newInstance();
      }
      catch (Throwable e) {
        log.error("Could not create plug-in {}", className, e);
        continue;
      }
      try {
        if (!ConfigurationFactory.getInstance().isPluginEnabled(plugin.getId())) {
          log.info("Plug-in {} is off: rebel.{}=false", plugin.getId(), plugin.getId());
          continue;
        }
        plugins.add(plugin);
        if (!plugin.checkDependencies(appLoader, crs)) {
          log.debug("Plug-in {} is off: its framework is not there", plugin.getId());
          continue;
        }
        startedPlugins.add(className);
        plugin.preinit();
        started.add(plugin);
        log.info("Plug-in {} enabled", plugin.getId());
      }
      catch (Throwable e) {
        log.error("Plug-in {} failed to start", className, e);
      }
    }
    return started;
  }

  /** The plug-ins created, the class names of those started (two plug-ins may share an id), the loaders offered to them. */
  private final List<Plugin> plugins = new CopyOnWriteArrayList<Plugin>();
  private final Set<String> startedPlugins = Collections.synchronizedSet(new HashSet<String>());
  private final Set<ClassLoader> offeredLoaders = Collections.synchronizedSet(WeakUtil.<ClassLoader>createWeakHashSet());
  private volatile ClassLoader appLoader;

  /**
   * Offers a class loader, the first time it defines a class, to the plug-ins not yet started (the
   * application's loader, the platform's and the bootstrap loader were offered at the start): the
   * first time a plug-in finds its framework in a loader, the loader's own copy of it starts there.
   */
  public void offerClassLoader(ClassLoader loader) {
    if (loader == null || loader == appLoader || loader == ClassLoader.getSystemClassLoader().getParent() || !offeredLoaders.add(loader))
      return;
    ClassResourceSource crs = new ClassLoaderResourceSource(loader);
    for (Plugin plugin : plugins) {
      String className = plugin.getClass().getName();
      try {
        if (startedPlugins.contains(className) || !plugin.checkDependencies(loader, crs) || !startedPlugins.add(className))
          continue;
        localCopy(plugin, loader).preinit();
        log.info("Plug-in {} enabled for {}", plugin.getId(), MiscUtil.identityToString(loader));
      }
      catch (Throwable e) {
        log.error("Plug-in {} failed to start", className, e);
      }
    }
  }

  /**
   * The loader's own copy of the plug-in: its package, and the agent's classes it names, defined in
   * the loader, so that its start and the code it patches into the loader's classes link against the
   * loader's framework and share one copy. The plug-in itself where its classes can't be made local.
   */
  private static Plugin localCopy(Plugin plugin, ClassLoader loader) throws Exception {
    String name = plugin.getClass().getName();
    if (!MiscIntegrationFactory.getInstance().addIntoLocalPackages(loader, name.substring(0, name.lastIndexOf('.')).replace('.', '/')))
      return plugin;
    Class<?> local = loader.loadClass(name);
    return local == plugin.getClass() ? plugin : (Plugin) local.newInstance();
  }

  static Set<String> readPluginList(ClassLoader loader) {
    Set<String> names = new LinkedHashSet<String>();
    try {
      Enumeration<URL> lists = loader.getResources(PLUGIN_LIST);
      while (lists.hasMoreElements()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(lists.nextElement().openStream(), "UTF-8"));
        try {
          for (String line; (line = in.readLine()) != null;) {
            line = line.replaceAll("#.*", "").trim();
            if (line.length() > 0)
              names.add(line);
          }
        }
        finally {
          in.close();
        }
      }
    }
    catch (IOException e) {
      log.error("Could not read the plug-in list", e);
    }
    return names;
  }
}
