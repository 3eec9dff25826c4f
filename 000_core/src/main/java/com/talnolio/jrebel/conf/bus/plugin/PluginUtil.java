package com.talnolio.jrebel.conf.bus.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Reads the plug-ins a jar holds from its plug-in list
 * (<code>META-INF/services/org.zeroturnaround.javarebel.Plugin</code>).
 */
public class PluginUtil {

  public static final String PLUGIN_LIST = "META-INF/services/org.zeroturnaround.javarebel.Plugin";

  /** @return every plug-in the agent jar lists; empty when the jar can't be read */
  public static Collection<PluginInfo> readAllInfos(File jar) {
    List<PluginInfo> result = new ArrayList<PluginInfo>();
    try {
      JarFile jarFile = new JarFile(jar);
      try {
        JarEntry list = jarFile.getJarEntry(PLUGIN_LIST);
        if (list != null)
          for (String className : readList(jarFile.getInputStream(list)))
            result.add(new PluginInfo(className, null));
      }
      finally {
        jarFile.close();
      }
    }
    catch (IOException e) {
      return Collections.emptyList();
    }
    PluginCache.storeAllInfos(jar, result);
    return result;
  }

  /**
   * @param in a plug-in jar
   * @param fileName its file name, the name where the manifest gives no title
   * @return its first listed plug-in, or null when the jar lists none
   */
  public static PluginInfo readInfo(InputStream in, String fileName) throws IOException {
    JarInputStream jar = new JarInputStream(in);
    Manifest manifest = jar.getManifest();
    String title = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_TITLE);
    for (JarEntry entry; (entry = jar.getNextJarEntry()) != null;) {
      if (PLUGIN_LIST.equals(entry.getName())) {
        List<String> classNames = readList(jar);
        if (!classNames.isEmpty())
          return new PluginInfo(classNames.get(0), title != null ? title : fileName);
      }
    }
    return null;
  }

  private static List<String> readList(InputStream in) throws IOException {
    List<String> names = new ArrayList<String>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    for (String line; (line = reader.readLine()) != null;) {
      line = line.replaceAll("#.*", "").trim();
      if (line.length() > 0)
        names.add(line);
    }
    return names;
  }
}
