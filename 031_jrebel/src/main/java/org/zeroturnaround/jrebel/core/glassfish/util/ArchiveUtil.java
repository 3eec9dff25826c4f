package org.zeroturnaround.jrebel.core.glassfish.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrModuleScanner;

/**
 * Maps deployed archives to the workspace folders that their rebel.xml names (its
 * classpath/dir entries), so scans and archives see the workspace classes.
 */
public class ArchiveUtil {

  private static final Logger log = LoggerFactory.getLogger("GlassFish-ArchiveUtil");

  private static final String[] REBEL_XML = { "rebel.xml", "WEB-INF/classes/rebel.xml" };

  private static final Checker CHECKER = new Checker();

  /**
   * Accepts the paths of a scanned folder. Hidden entries (a path segment starting with a dot,
   * such as .git or .svn in a workspace folder) are not part of the application.
   */
  public static class Checker {
    public boolean acceptPath(String path) {
      String[] segments = path.replace('\\', '/').split("/");
      for (int i = 0; i < segments.length; i++) {
        if (segments[i].startsWith(".") && !".".equals(segments[i]) && !"..".equals(segments[i]))
          return false;
      }
      return true;
    }
  }

  public static Checker getCurrentChecker() {
    return CHECKER;
  }

  /** True for an entry of a scanned folder that the checker does not accept. */
  public static boolean rejectPath(File top, File file) {
    String path = file.getAbsolutePath();
    String root = top.getAbsolutePath();
    if (path.startsWith(root))
      path = path.substring(root.length());
    return !CHECKER.acceptPath(path);
  }

  /** True when the archive names workspace folders in a rebel.xml. */
  public static boolean isReloadable(URI uri) {
    return uri != null && "file".equals(uri.getScheme()) && !getMappedDirs(new File(uri)).isEmpty();
  }

  /** Adds the workspace folders that the archive maps to the scanner's directories. */
  public static void jrScanMapped(Object moduleScanner, File archive) {
    List<File> dirs = getMappedDirs(archive);
    for (File dir : dirs) {
      try {
        log.info("Scanning mapped directory {} for {}", dir, archive);
        ((JrModuleScanner) moduleScanner).jrAddScanDirectory(dir);
      }
      catch (Exception e) {
        log.error(e);
      }
    }
  }

  /**
   * An archive of the given type that lists and reads the entries of the workspace folders first
   * and those of the original next, or null when the archive maps no folder.
   */
  public static Object createArchive(Class archiveType, final Object original, URI uri) {
    if (uri == null || !"file".equals(uri.getScheme()))
      return null;
    final List<File> dirs = getMappedDirs(new File(uri));
    if (dirs.isEmpty())
      return null;
    return Proxy.newProxyInstance(archiveType.getClassLoader(), new Class[] { archiveType }, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int n = args == null ? 0 : args.length;
        if (n == 1 && args[0] instanceof String) {
          File f = findMapped(dirs, (String) args[0]);
          if (f != null) {
            if ("getEntry".equals(name))
              return new FileInputStream(f);
            if ("exists".equals(name))
              return Boolean.TRUE;
            if ("getEntrySize".equals(name))
              return Long.valueOf(f.length());
          }
        }
        if ("entries".equals(name) && n == 0) {
          Set<String> entries = new LinkedHashSet<String>();
          for (File dir : dirs)
            list(dir, "", entries);
          entries.addAll(Collections.list((Enumeration<String>) call(method, args)));
          return Collections.enumeration(entries);
        }
        return call(method, args);
      }

      private Object call(Method method, Object[] args) throws Throwable {
        try {
          return method.invoke(original, args);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
    });
  }

  private static File findMapped(List<File> dirs, String entry) {
    for (File dir : dirs) {
      File f = new File(dir, entry);
      if (f.isFile())
        return f;
    }
    return null;
  }

  private static void list(File dir, String prefix, Set<String> entries) {
    File[] files = dir.listFiles();
    if (files == null)
      return;
    for (File f : files) {
      String entry = prefix + f.getName();
      if (!CHECKER.acceptPath(entry))
        continue;
      if (f.isDirectory())
        list(f, entry + "/", entries);
      else
        entries.add(entry);
    }
  }

  /** The existing folders that the rebel.xml of the archive (a jar or a folder) names. */
  public static List<File> getMappedDirs(File archive) {
    List<File> dirs = new ArrayList<File>();
    try {
      InputStream in = openRebelXml(archive);
      if (in == null)
        return dirs;
      try {
        NodeList classpaths = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("classpath");
        for (int i = 0; i < classpaths.getLength(); i++) {
          NodeList entries = ((Element) classpaths.item(i)).getElementsByTagName("dir");
          for (int j = 0; j < entries.getLength(); j++) {
            File dir = new File(((Element) entries.item(j)).getAttribute("name"));
            if (dir.isDirectory())
              dirs.add(dir);
          }
        }
      }
      finally {
        in.close();
      }
    }
    catch (Exception e) {
      log.error(e);
    }
    return dirs;
  }

  private static InputStream openRebelXml(File archive) throws Exception {
    for (String name : REBEL_XML) {
      if (archive.isDirectory()) {
        File f = new File(archive, name);
        if (f.isFile())
          return new FileInputStream(f);
      }
      else if (archive.isFile()) {
        final JarFile jar = new JarFile(archive);
        ZipEntry entry = jar.getEntry(name);
        if (entry == null) {
          jar.close();
          continue;
        }
        return new java.io.FilterInputStream(jar.getInputStream(entry)) {
          public void close() throws java.io.IOException {
            super.close();
            jar.close();
          }
        };
      }
    }
    return null;
  }
}
