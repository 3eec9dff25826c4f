/*
 * Builds container file entries for a set of class-path URLs and looks up single class entries
 * among them. Each entry is a dynamic proxy of the cache's entry interface, and an EntryHandler
 * answers its calls from a file on disk. A Cache is built first: it unwraps bundle URLs and
 * records the RebelSource array mapped to each URL. create then walks the URLs in order. It takes
 * entries from the mapped source directories, or it scans the URL itself when that URL is a plain
 * directory with no mapping.
 */
package org.zeroturnaround.jrebel.websphere.servlet.wlp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class MappedContainerIterator {

  /**
   * Only names ending in .class are looked up. The first existing file wins, searching URLs in
   * cache order and then each URL's sources in order. Unlike create, URLs with no mapped sources
   * are never searched here.
   */
  public static Object findEntry(Cache cache, String resource) {
    if (!resource.endsWith(".class")) {
      return null;
    }
    // Proxies are defined in the entry interface's own loader, so the container can see and cast
    // them to that type.
    ClassLoader proxyLoader = cache.entryClass.getClassLoader();
    Class[] proxyInterfaces = new Class[] {cache.entryClass};
    for (int n = 0; n < cache.urls.length; n++) {
      RebelSource[] sources = (RebelSource[]) cache.classPathSources.get(cache.urls[n]);
      if (sources != null) {
        for (int i = 0; i < sources.length; i++) {
          File candidate = new File(sources[i].getDir(), resource);
          if (candidate.isFile()) {
            return Proxy.newProxyInstance(proxyLoader, proxyInterfaces, new EntryHandler(candidate, resource));
          }
        }
      }
    }
    return null;
  }

  public static Iterator create(Cache cache) {
    List rebelEntries = new ArrayList();

    ClassLoader proxyLoader = cache.entryClass.getClassLoader();
    Class[] proxyInterfaces = new Class[] {cache.entryClass};

    for (int n = 0; n < cache.urls.length; n++) {
      URL url = cache.urls[n];
      RebelSource[] sources = (RebelSource[]) cache.classPathSources.get(url);
      if (sources != null) { // rebel configured
        for (int i=0; i < sources.length; i++) {
          processSource(rebelEntries, proxyLoader, proxyInterfaces, sources[i]);
        }
      } else {
        // A URL with no mapped sources is scanned only when it resolves to a directory. Any
        // failure is logged and that URL is skipped, so the remaining URLs are still processed.
        try {
          File urlAsFile = ResourceUtil.getFileFromURL(url);
          if (urlAsFile.isDirectory()) {
            processDir(proxyLoader, proxyInterfaces, rebelEntries, urlAsFile.getAbsoluteFile(), "");
          }
        } catch (Exception e) {
          LoggerFactory.getLogger("WebSphere").warn("failed to scan " + url, e);
        }
      }
    }
    // Returns null rather than an empty iterator when no entry was found.
    return rebelEntries.isEmpty() ? null : rebelEntries.iterator();
  }

  /**
   * Yields an entry only for paths that exist as regular files under the source directory; missing
   * paths and directories are skipped.
   */
  private static void processSource(List rebelEntries, ClassLoader proxyLoader, Class[] proxyInterfaces, RebelSource source) {
    for (Iterator it = source.getAllPaths().iterator(); it.hasNext(); ) {
      String entryName = (String)it.next();
      File candidate = new File(source.getDir(), entryName);
      if (candidate.isFile()) {
        rebelEntries.add(Proxy.newProxyInstance(proxyLoader, proxyInterfaces, new EntryHandler(candidate, entryName)));
      }
    }
  }

  private static void processDir(ClassLoader proxyLoader, Class[] proxyInterfaces, List rebelEntries, File root, String rel) throws IOException {
    String[] children = new File(root, rel).list();
    for (int i = 0; i < children.length; i++) {
      // Entry names stay relative to root and use the platform separator. For example, rel "com"
      // and child "A.class" give "com/A.class" on Unix. EntryHandler later turns backslashes into
      // slashes.
      String entryName = rel.length() == 0 ? children[i] : rel + File.separatorChar + children[i];
      File candidate = new File(root, entryName);
      if (candidate.isFile()) {
        rebelEntries.add(Proxy.newProxyInstance(proxyLoader, proxyInterfaces, new EntryHandler(candidate, entryName)));
      } else if (candidate.isDirectory()) {
        // Recursion keeps the same root, so nested names stay relative to the scanned URL
        // directory.
        processDir(proxyLoader, proxyInterfaces, rebelEntries, root, entryName);
      }
    }
  }

  /**
   * Dispatches on method name alone and ignores parameter types. Any method not listed throws
   * UnsupportedOperationException.
   */
  private static class EntryHandler implements InvocationHandler {
    private final File file;
    private final String entryName;

    private EntryHandler(File file, String entryName) {
      this.file = file;
      // Converts Windows separators, so "com\A.class" is reported as "com/A.class".
      this.entryName = entryName.replace('\\', '/');
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if ("hashCode".equals(method.getName())) {
        return new Integer(file.hashCode());
      } else
      if ("equals".equals(method.getName())) {
        // Equality is by proxy identity, while the hash comes from the file. Identical proxies
        // share a handler, so the two stay consistent.
        return proxy == args[0];
      } else
      if ("toString".equals(method.getName())) {
        return file.toString();
      } else
      if ("getName".equals(method.getName())) {
        return entryName;
      } else
      if ("getSize".equals(method.getName())) {
        return new Long(file.length());
      } else
      if ("getResource".equals(method.getName())) {
        return ResourceUtil.makeURL(file);
      } else
      if ("getLastModified".equals(method.getName())) {
        return new Long(file.lastModified());
      } else
      if ("getPath".equals(method.getName())) {
        return file.getAbsolutePath();
      } else
      if ("adapt".equals(method.getName())) {
        // Only InputStream adaptation is supported, and each call opens a new stream on the file
        // that the caller must close. Every other type gives null.
        if (InputStream.class.equals(args[0])) {
          return new FileInputStream(file);
        } else {
          return null;
        }
      } else {
        throw new UnsupportedOperationException(method.getName());
      }
    }
  }

  /**
   * Snapshots the URL collection into an array, rewriting bundle URLs in place, and maps each
   * resulting URL to its class-path sources. create and findEntry treat a null map value as no
   * mapping.
   */
  public static class Cache {
    public final Class entryClass;
    public final Map classPathSources;
    public final URL[] urls;

    public Cache(Collection urls, Class entryClass) {
      this.entryClass = entryClass;
      this.classPathSources = new HashMap();
      this.urls = (URL[]) urls.toArray(new URL[urls.size()]);
      for (int i=0; i < this.urls.length; i++) {
        // The URL is unwrapped before the put, so map keys match the array elements that later
        // lookups use.
        this.urls[i] = unwrapBundleUrl(this.urls[i]);
        classPathSources.put(this.urls[i], RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(this.urls[i]));
      }
    }
    
    /**
     * Non-bundleentry URLs are returned unchanged. For bundleentry URLs, getLocalURL is called
     * reflectively on the opened connection, and any failure falls back to the original URL.
     */
    private URL unwrapBundleUrl(final URL url) {
      try {
        if (!"bundleentry".equals(url.getProtocol())) {
          return url;
        }
        URLConnection conn = url.openConnection();
        return (URL)ReflectionUtil.invoke(conn, "getLocalURL");
      }
      catch (final Exception e) {
        return url;
      }
    }
  }

}
