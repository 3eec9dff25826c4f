package org.zeroturnaround.javarebel.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;

/**
 * The agent's {@link Integration}: starts the listed plug-ins and runs their processors on each
 * class as it loads.
 */
public class AgentIntegration implements Integration {

  public static final String PLUGIN_LIST = "META-INF/services/" + Plugin.class.getName();

  private static final Logger log = LoggerFactory.getInstance();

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

  private static void add(Map<String, List<ClassBytecodeProcessor>> map, String classname, ClassBytecodeProcessor processor) {
    List<ClassBytecodeProcessor> list = map.get(classname);
    if (list == null) {
      list = new CopyOnWriteArrayList<ClassBytecodeProcessor>();
      map.put(classname, list);
    }
    list.add(processor);
  }

  /**
   * Runs the processors registered for the class, in the order they were added; boot class
   * processors only for classes of the bootstrap or platform loader.
   *
   * @return the processed bytes, or null where no processor is registered for the class.
   */
  public byte[] process(ClassLoader loader, String classname, byte[] bytecode) {
    List<ClassBytecodeProcessor> list = new ArrayList<ClassBytecodeProcessor>();
    if (loader == null || loader == ClassLoader.getSystemClassLoader().getParent())
      addAll(list, bootProcessors.get(classname));
    addAll(list, processors.get(classname));
    if (list.isEmpty())
      return null;
    byte[] result = bytecode;
    for (ClassBytecodeProcessor processor : list) {
      result = processor.process(loader, classname, result);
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
        if (!plugin.checkDependencies(appLoader, crs)) {
          log.debug("Plug-in {} is off: its framework is not there", plugin.getId());
          continue;
        }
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
