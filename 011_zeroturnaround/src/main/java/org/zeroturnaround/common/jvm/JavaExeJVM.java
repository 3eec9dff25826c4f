package org.zeroturnaround.common.jvm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.xml.XmlUtil;

/**
 * A class which gets properties of raw java executable (java.exe)
 * by running the executable as another JVM.
 */
public class JavaExeJVM implements JavaVM {

  /**
   * The lazy group stops at the first closing quote, so only the quoted version text of the
   * "-version" banner is captured: {@code java version "1.8.0_202"}, {@code openjdk version "17.0.9"}.
   */
  private static final Pattern JAVA_VERSION = Pattern.compile("(?:java|openjdk) version \"(.*?)\"");

  // Fields

  private final File tmpDir;
  private final String pathToJava;
  private String javaVersion;
  private final Map<String, String> javaProps = new HashMap<String, String>();
  private final long lastModified;

  // Constructors

  /**
   * Initializes new java JVM from java executable path and temporary directoy.
   * @param pathToJava java executable path
   * @param tmpDir temporary directory
   */
  public JavaExeJVM(String pathToJava, File tmpDir) {
    this.pathToJava = pathToJava;
    long lastModified = 0;
    // A bare "java" is resolved through PATH, so there is no file to stat. In that case, and when
    // the path cannot be resolved, lastModified stays 0.
    if (!"java".equals(pathToJava)) {
      try {
        lastModified = new File(pathToJava).getCanonicalFile().lastModified();
      } catch (IOException e) {//NOPMD
      }
    }
    this.lastModified = lastModified;
    this.tmpDir = tmpDir;
  }

  // Methods

  public String pathToJavaExe() {
    return pathToJava;
  }

  public long lastModified() {
    return lastModified;
  }

  /**
   * Any failure to launch the executable counts as not IBM.
   */
  public boolean isIBM() {
    try {
      String vendor = evaluateSystemProperty("java.vendor");
      return vendor != null && vendor.contains("IBM");
    } catch (IOException e) {
      return false;
    }
  }

  public boolean needsRebelBootstrap() {
    final String ver = getJavaVersion();
    // isIBM() runs first and can launch a JVM. The version check then only runs when the vendor is
    // not IBM.
    final boolean needs = isIBM() || (ver != null && ver.startsWith("1.4"));
    return needs;
  }

  /**
   * Get the version of JVM, or null if could not determine.
   * @return the version of JVM, or null
   */
  public synchronized String getJavaVersion() {
    // Only a successfully parsed version is cached. A failed lookup leaves null, so the next call
    // launches "-version" again.
    if (javaVersion != null) return javaVersion;
    try {
      SafeExec.ExecResult result = SafeExec.execute(pathToJavaExe(), "-version");
      // Many JVMs print the "-version" banner on stderr. stdout is used when non-empty, otherwise
      // stderr.
      String text = result.output.length() > 0 ? result.output : result.errorOutput;
      Matcher m = JAVA_VERSION.matcher(text);
      if (m.find()) {
        javaVersion = m.group(1);
      }
    } catch (IOException e) {
      //no-op
    }
    return javaVersion;
  }

  public String evaluateSystemProperty(String property) throws IOException {
    Map<String, String> props = evaluateSystemProperties(property);
    return props.get(property);
  }

  /**
   * When every requested name is already cached (even as null), the whole shared cache map is
   * returned and no JVM is launched. With no arguments this is always the case. Otherwise only
   * freshly read properties are returned.
   */
  public Map<String, String> evaluateSystemProperties(String... properties) throws IOException {
    boolean containsAll = true;
    for (String prop : properties) {
      if (!javaProps.containsKey(prop)) {
        containsAll = false;
        break;
      }
    }
    if (containsAll) {
      return javaProps;
    }

    Map<String, String> map = new HashMap<String, String>();
    File launchingSupportJar = new File(tmpDir, "launchingsupport.jar");
    // The support jar is extracted once into tmpDir and reused on later calls.
    if (!launchingSupportJar.exists()) {
      InputStream jarStream = JavaExeJVM.class.getResourceAsStream("/lib/launchingsupport.jar");
      try {
        OutputStream jarOut = FileUtils.openOutputStream((launchingSupportJar));
        try {
          IOUtils.copy(jarStream, jarOut);
        } finally {
          jarOut.close();
        }
      } finally {
        IOUtils.closeQuietly(jarStream);
      }
    }
    if (!launchingSupportJar.exists()) {
      throw new IOException("launchingsupport.jar not found at " + launchingSupportJar);
    }
    // the JDT launching support jar's program that prints the named system properties as XML
    String mainType = "org.eclipse.jdt.internal.launching.support.LegacySystemProperties";
    List<String> allArgs = new ArrayList<String>();
    allArgs.addAll(Arrays.asList(pathToJava, "-cp", launchingSupportJar.getAbsolutePath(), mainType));
    // Requested property names go to the SystemProperties main class as program arguments.
    allArgs.addAll(Arrays.asList(properties));
    SafeExec.ExecResult result = SafeExec.execute(allArgs.toArray(new String[allArgs.size()]));
    String text = result.output;
    // Empty output caches nothing and returns an empty map.
    if (text != null && text.length() > 0) {
      Document document = XmlUtil.loadXml(text);
      Element envs = document.getDocumentElement();
      NodeList list = envs.getChildNodes();
      int length = list.getLength();
      for (int i = 0; i < length; i++) {
        Node node = list.item(i);
        short type = node.getNodeType();
        // Only "property" element children of the root are read. Text nodes and other elements are
        // skipped.
        if (type == Node.ELEMENT_NODE) {
          Element element = (Element) node;
          if (element.getNodeName().equals("property")) {
            String name = element.getAttribute("name");
            String value = element.getAttribute("value");
            map.put(name, value);
          }
        }
      }
      // Names the child JVM did not report are stored as null, so the check above treats them as
      // known and does not relaunch for them.
      for (String prop : properties) {
        if (!map.containsKey(prop)) {
          map.put(prop, null);
        }
      }
      javaProps.putAll(map);
    }
    return map;
  }
}
