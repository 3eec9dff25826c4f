package com.talnolio.jrebel.conf.bus.plugin;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plug-ins of a jar read before, while the jar stays unchanged (same path and time stamp).
 */
public class PluginCache {

  private static final Map<String, Collection<PluginInfo>> infos = new ConcurrentHashMap<String, Collection<PluginInfo>>();

  /** @return the plug-ins read from this jar before, or null when it wasn't read or has changed */
  public static Collection<PluginInfo> loadAllInfos(File jar) {
    return infos.get(key(jar));
  }

  static void storeAllInfos(File jar, Collection<PluginInfo> jarInfos) {
    infos.put(key(jar), jarInfos);
  }

  private static String key(File jar) {
    return jar.getAbsolutePath() + "@" + jar.lastModified();
  }
}
