package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * The agent's {@link RebelXmlIntegration}. A class path entry's rebel.xml lies at its root (in a
 * folder or jar); a web application's in its WEB-INF/classes. Class path folders are the
 * {@code <classpath><dir name="..."/>} elements, web folders the
 * {@code <web><link target="/"><dir name="..."/>} ones; {@code ${name}} in a name is the system
 * property of that name.
 */
public class AgentRebelXmlIntegration implements RebelXmlIntegration {

  private static final Logger log = LoggerFactory.getInstance();

  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

  public RebelSource[] getRebelClassPathSources(URL classPathEntry) {
    return getRebelClassPathSources(toFile(classPathEntry));
  }

  public RebelSource[] getRebelClassPathSources(File classPathEntry) {
    Element root = readRebelXml(classPathEntry, "rebel.xml");
    if (root == null)
      return null;
    List<RebelSource> result = new ArrayList<RebelSource>();
    for (Element classpath : children(root, "classpath"))
      for (Element dir : children(classpath, "dir"))
        result.add(new DirSource(resolve(dir.getAttribute("name")), ""));
    return result.toArray(new RebelSource[result.size()]);
  }

  public RebelSource[] getRebelWebSources(URL war) {
    return getRebelWebSources(toFile(war));
  }

  public RebelSource[] getRebelWebSources(File war) {
    Element root = readRebelXml(war, "WEB-INF/classes/rebel.xml");
    if (root == null)
      root = readRebelXml(war, "rebel.xml");
    if (root == null)
      return null;
    List<RebelSource> result = new ArrayList<RebelSource>();
    for (Element web : children(root, "web"))
      for (Element link : children(web, "link"))
        for (Element dir : children(link, "dir"))
          result.add(new DirSource(resolve(dir.getAttribute("name")), link.getAttribute("target")));
    return result.toArray(new RebelSource[result.size()]);
  }

  /** The folder or jar file of a file: or jar: URL; null for other URLs. */
  private static File toFile(URL url) {
    if (url != null && ResourceUtils.isJarURL(url))
      url = ResourceUtils.extractJarFileURL(url);
    return ResourceUtil.getFileFromURL(url);
  }

  /** The root element of the named rebel.xml in the folder or jar; null where there is none. */
  private static Element readRebelXml(File entry, String name) {
    if (entry == null)
      return null;
    try {
      if (entry.isDirectory()) {
        File file = new File(entry, name);
        return file.isFile() ? parse(new FileInputStream(file)) : null;
      }
      if (entry.isFile()) {
        ZipFile zip = new ZipFile(entry);
        try {
          ZipEntry e = zip.getEntry(name);
          return e == null ? null : parse(zip.getInputStream(e));
        }
        finally {
          zip.close();
        }
      }
    }
    catch (Exception e) {
      log.warn("Could not read {} of {}: {}", name, entry, e.toString());
    }
    return null;
  }

  private static Element parse(InputStream in) throws Exception {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
      return doc.getDocumentElement();
    }
    finally {
      in.close();
    }
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> result = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && name.equals(((Element) n).getTagName()))
        result.add((Element) n);
    return result;
  }

  /** "${user.home}/app/classes" with the system property put in; unknown names stay as written. */
  private static File resolve(String name) {
    Matcher m = VARIABLE.matcher(name);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String value = System.getProperty(m.group(1));
      m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
    }
    m.appendTail(sb);
    return new File(sb.toString());
  }

  /** A folder of the project; paths below the link target (web) or all paths (class path). */
  static class DirSource implements RebelSource {
    private final File dir;
    private final String prefix;

    DirSource(File dir, String target) {
      this.dir = dir;
      String p = target == null ? "" : relative(target);
      this.prefix = p.length() == 0 || p.endsWith("/") ? p : p + "/";
    }

    public File getDir() {
      return dir;
    }

    public File getFile() {
      return dir;
    }

    public boolean isDir() {
      return true;
    }

    /** A class path folder is taken whole: it has no include or exclude patterns. */
    public boolean hasPatterns() {
      return false;
    }

    public boolean acceptPath(String path) {
      return (relative(path) + "/").startsWith(prefix);
    }

    /** @return the file of the path (below the link target) in the folder, or null where the path isn't the source's. */
    File file(String path) {
      String p = relative(path);
      return (p + "/").startsWith(prefix) ? new File(dir, p.substring(Math.min(prefix.length(), p.length()))) : null;
    }

    /** The path with forward slashes and without leading ones. */
    private static String relative(String path) {
      String p = path.replace('\\', '/');
      while (p.startsWith("/"))
        p = p.substring(1);
      return p;
    }

    public Set<String> getAllPaths() {
      Set<String> paths = new TreeSet<String>();
      collect(dir, prefix, paths);
      return paths;
    }

    private static void collect(File folder, String path, Set<String> paths) {
      File[] children = folder.listFiles();
      if (children == null)
        return;
      for (File child : children) {
        if (child.isDirectory())
          collect(child, path + child.getName() + "/", paths);
        else
          paths.add(path + child.getName());
      }
    }

    public String toString() {
      return dir + (prefix.length() > 0 ? " (" + prefix + ")" : "");
    }
  }
}
