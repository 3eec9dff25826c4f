/*
 * Builds java.lang.reflect.Proxy objects that look like the server's file and iterator types but
 * are backed by files in the RebelSource directories mapped to an archive path. The list methods
 * look up the sources for the path, and `processSource` walks every path of each source. It skips
 * names outside the prefix filter, class files not in the dirty set, and paths that are not
 * regular files. It then wraps each remaining file in a FileHandler proxy. The public list and
 * iterator methods return null rather than an empty result, so callers can fall back to the
 * original archive. `getEntry` resolves a single name against a Cache that looked up the sources
 * once.
 */
package org.zeroturnaround.jrebel.websphere.scanning.was;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class MappedFileIterator {

  /**
   * Every file proxy also implements this interface, so callers can read the URI and modification
   * time whatever `fileClass` is.
   */
  public static interface RebelFile {
    public String getURI();

    public long getLastModified();
  }

  /**
   * Holds the sources found for a path at construction, which `getEntry` then reuses without
   * another lookup.
   */
  public static class Cache {
    public final RebelSource[] sources;
    public final Class fileClass;

    public Cache(String path, Class fileClass) {
      this.sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File(path));
      this.fileClass = fileClass;
    }
  }

  private static final Logger log = LoggerFactory.getLogger("WebSphere");

  public static List getFilteredFiles(String path, String prefixFilter, Class fileClass) {
    List result = getFilteredFiles(fileClass, path, prefixFilter, null);
    return result.isEmpty() ? null : result;
  }

  /**
   * `changedClasses` holds dot-separated class names. Only those class files are returned, while
   * non-class files are always included.
   */
  public static List getFilteredDirtyFiles(String path, String prefixFilter, Class fileClass, Set changedClasses) {
    List files = getFilteredFiles(fileClass, path, prefixFilter, changedClasses);
    return files.isEmpty() ? null : files;
  }

  /**
   * Without a prefix filter or dirty set, every regular file in the sources is wrapped in an
   * iterator proxy of `iteratorClass`.
   */
  public static Object getIterator(String path, Class iteratorClass, Class fileClass) {
    List files = getFilteredFiles(fileClass, path, null, null);
    return files.isEmpty() ? null : createIterator(iteratorClass, files);
  }

  public static Object getEntry(Cache cache, String requestedName) {
    RebelSource[] sources = cache.sources;
    if (sources == null || sources.length == 0) {
      return null;
    }
    String realName = requestedName;
    // Removes the 16-character "WEB-INF/classes/" prefix so that names from a war map onto the
    // source directories, while the proxy keeps the requested name as its URI. For example,
    // "WEB-INF/classes/com/A.class" is looked up on disk as "com/A.class".
    if (realName.startsWith("WEB-INF/classes/")) {
      realName = realName.substring(16);
    }
    for (int i = 0; i < sources.length; i++) {
      File candidate = new File(sources[i].getDir(), realName);
      if (candidate.exists()) {
        return createFile(cache.fileClass, candidate, requestedName);
      }
    }
    return null;
  }

  private static List getFilteredFiles(Class fileClass, String path, String dirFilter, Set dirtyClasses) {
    StopWatch sw = log.createStopWatch("MappedFileIterator#getFilteredFiles");
    try {
      // Unlike `getEntry`, this looks the sources up again on every call.
      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File(path));
      if (sources == null || sources.length == 0) {
        log.trace("no rebel sources found for {}", path);
        return Collections.EMPTY_LIST;
      }
      log.info("Filter from rebel sources from {}", path);
      List result = new ArrayList();
      for (int i = 0; i < sources.length; i++) {
        // The war check is a case-insensitive test on the path suffix, so both "app.WAR" and
        // "app.war" count.
        processSource(fileClass, dirFilter, result, sources[i], path.toLowerCase().endsWith(".war"), dirtyClasses);
      }
      return result;
    } finally {
      sw.stop();
    }
  }

  private static void processSource(Class fileClass, String prefixFilter, List result,
                                    RebelSource source, boolean isWar, Set dirtyClasses) {
    Set<String> allPaths = source.getAllPaths();
    for (Iterator<String> it = allPaths.iterator(); it.hasNext(); ) {
      String entryName = it.next();
      // For a war, the prefix filter and the proxy URI use the name with "WEB-INF/classes/" added,
      // while the file on disk is still resolved from the unprefixed entry name.
      String name = isWar ? "WEB-INF/classes/" + entryName : entryName;
      if (prefixFilter != null && !name.startsWith(prefixFilter))
        continue;
      // With a null dirty set `isDirtyClass` returns true, so all class files are kept.
      if (isClass(entryName) && !isDirtyClass(dirtyClasses, entryName))
        continue;
      File candidate = new File(source.getDir(), entryName);
      if (!candidate.isFile())
        continue;
      result.add(createFile(fileClass, candidate, name));
    }
  }

  private static boolean isClass(String entryName) {
    return entryName.endsWith(".class");
  }

  private static boolean isDirtyClass(Set dirtyClasses, String dotClassName) {
    // For example, "com/a/B.class" becomes "com.a.B". Using the original length is correct because
    // `replace` does not change the length.
    return dirtyClasses == null ||
            dirtyClasses.contains(dotClassName.replace('/', '.').substring(0, dotClassName.length() - ".class".length()));
  }

  private static Object createFile(Class fileClass, File file, String entryName) {
    // The proxy is defined in `fileClass`'s loader, so that loader must also see RebelFile,
    // otherwise Proxy throws IllegalArgumentException.
    return Proxy.newProxyInstance(
            fileClass.getClassLoader(),
            new Class[] {fileClass, RebelFile.class},
            new FileHandler(file, entryName));
  }

  private static Object createIterator(Class iteratorClass, List files) {
    return Proxy.newProxyInstance(
            iteratorClass.getClassLoader(),
            new Class[] {iteratorClass},
            new IteratorHandler(files));
  }

  private static class IteratorHandler implements InvocationHandler {

    /**
     * A single-pass iterator over the list, shared by every call on the same proxy.
     */
    private final Iterator fileEntries;

    public IteratorHandler(List files) {
      this.fileEntries = files.iterator();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if ("toString".equals(method.getName())) {
        return "JRebel file iterator";
      }
      else if ("hasNext".equals(method.getName())) {
        return fileEntries.hasNext();
      }
      else if ("next".equals(method.getName())) {
        return fileEntries.next();
      }
      else if ("getInputStream".equals(method.getName())) {
        // The server passes the entry whose stream it wants, and the stream is fetched from that
        // entry reflectively.
        if(args[0] == null) {
          return null;
        }
        return ReflectionUtil.invoke(args[0], "getInputStream");
      }
      else if ("close".equals(method.getName())) {
        return null;
      }

      // Any method not handled above throws, naming the method.
      throw new UnsupportedOperationException(method.getName());
    }
  }

  private static class FileHandler implements InvocationHandler {

    private final File file;
    private final String name;

    public FileHandler(File file, String name) {
      this.file = file;
      this.name = name;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if ("toString".equals(method.getName())) {
        return file.toString();
      }
      else if ("equals".equals(method.getName())) {
        // Equality compares this proxy's name with the other object's `getURI` result, so the
        // other object must expose that method.
        if (args.length == 1 && args[0] != null) {
          return (name.equals(ReflectionUtil.invoke(args[0], "getURI")));
        }
        return Boolean.FALSE;
      }
      else if ("hashCode".equals(method.getName())) {
        return new Integer(file.hashCode());
      }
      else if ("getURI".equals(method.getName())) {
        return name;
      }
      else if ("getLastModified".equals(method.getName())) {
        return new Long(file.lastModified());
      }
      else if ("isArchive".equals(method.getName())) {

        // Mapped files are never treated as archives. Whether an entry is a directory is read from
        // the disk.
        return Boolean.FALSE;
      }
      else if ("isDirectoryEntry".equals(method.getName())) {
        return file.isDirectory();
      }
      else if ("getInputStream".equals(method.getName())) {
        // Each call opens a new stream, which the caller must close.
        return new FileInputStream(file);
      }
      else if ("getContainer".equals(method.getName())) {
        return null;
      }

      throw new UnsupportedOperationException(method.getName());
    }
  }

}
