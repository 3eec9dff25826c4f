package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.jrebel.remoting.IoUtil;

/**
 * The remote modules of this server. A module is a classpath folder holding a rebel-remote.xml
 * (&lt;rebel-remote&gt;&lt;id&gt;name&lt;/id&gt;&lt;/rebel-remote&gt;); where that folder is WEB-INF/classes,
 * the web application's root is its web destination. Modules are looked up on the class loaders
 * that have loaded classes (see {@link #addClassLoader}) and on the context class loader of the
 * thread that asks.
 */
public class Remoting {

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");
  private static final String REBEL_REMOTE_XML = "rebel-remote.xml";

  private static final Map configs = new Hashtable();
  private static final Map classLoaders = new WeakHashMap();

  public static void addClassLoader(ClassLoader cl) {
    synchronized (classLoaders) {
      if (!classLoaders.containsKey(cl)) {
        classLoaders.put(cl, null);
      }
    }
  }

  public static RemotingConf findConfig(String id) {
    if (id == null) {
      return null;
    }
    RemotingConf conf = (RemotingConf) configs.get(id);
    if (conf == null) {
      scan(Thread.currentThread().getContextClassLoader());
      ClassLoader[] loaders;
      synchronized (classLoaders) {
        loaders = (ClassLoader[]) classLoaders.keySet().toArray(new ClassLoader[0]);
      }
      for (int i = 0; i < loaders.length; i++) {
        scan(loaders[i]);
      }
      conf = (RemotingConf) configs.get(id);
    }
    return conf;
  }

  public static Map getConfigs() {
    return configs;
  }

  private static synchronized void scan(ClassLoader cl) {
    if (cl == null) {
      return;
    }
    try {
      for (Enumeration e = cl.getResources(REBEL_REMOTE_XML); e.hasMoreElements();) {
        URL url = (URL) e.nextElement();
        File xml = ResourceUtil.getFileFromURL(url);
        if (xml == null) {
          continue;
        }
        File classes = xml.getParentFile();
        String id = readId(url);
        if (id != null && !configs.containsKey(id)) {
          configs.put(id, createConf(id, classes));
          logger.infoEcho("Remoting enabled for module '" + id + "' in " + classes);
        }
      }
    }
    catch (Exception e) {
      logger.error(e);
    }
  }

  private static String readId(URL url) throws Exception {
    InputStream in = url.openStream();
    try {
      NodeList ids = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("id");
      return ids.getLength() == 0 ? null : ids.item(0).getTextContent().trim();
    }
    finally {
      IoUtil.closeStream(in);
    }
  }

  static RemotingConf createConf(String id, File classes) {
    RemotingConf conf = new RemotingConf();
    conf.id = id;
    conf.deploymentId = Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(System.identityHashCode(conf));
    conf.classpathDestination = classes;
    File webInf = classes.getParentFile();
    if (webInf != null && "WEB-INF".equals(webInf.getName()) && "classes".equals(classes.getName())) {
      conf.webDestination = webInf.getParentFile();
    }
    conf.deploymentDir = conf.webDestination != null ? conf.webDestination : classes;
    conf.rootDir = new File(System.getProperty("java.io.tmpdir"), "rebel-remoting-" + id);
    hashFiles(classes, "", conf.classpathHashes, null);
    if (conf.webDestination != null) {
      hashFiles(conf.webDestination, "", conf.webHashes, classes);
    }
    return conf;
  }

  private static void hashFiles(File dir, String prefix, Map hashes, File skip) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (int i = 0; i < files.length; i++) {
      if (files[i].equals(skip)) {
        continue;
      }
      if (files[i].isDirectory()) {
        hashFiles(files[i], prefix + files[i].getName() + "/", hashes, skip);
      }
      else {
        try {
          hashes.put(prefix + files[i].getName(), IoUtil.getMd5(files[i]));
        }
        catch (Exception e) {
          logger.error(e);
        }
      }
    }
  }
}
