package org.zeroturnaround.javarebel.agent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.zeroturnaround.bundled.javassist.bytecode.ClassFile;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.MiscIntegration;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * The agent's {@link MiscIntegration}: its own classes are those its jar (or classes folder) holds.
 * Every class loader shares one copy of the SDK's interfaces and factories (the package
 * {@code org.zeroturnaround.javarebel} itself), the agent core and the bundled libraries; the rest
 * (the plug-ins' classes and helpers) can be made local to a loader, so it links against the
 * framework classes that loader holds.
 */
public class AgentMiscIntegration implements MiscIntegration {

  private static final Logger log = LoggerFactory.getInstance();

  private static final String SDK = "org.zeroturnaround.javarebel.";

  /**
   * The packages shared beside the SDK's: the agent core, the request and response wrappers that the
   * SDK's RebelHttpServletRequest and -Response take, and the libraries bundled into the agent jar.
   */
  private static final String[] SHARED = { SDK + "agent.", SDK + "integration.http.", "org.zeroturnaround.bundled.", "org.zeroturnaround.jrebel.apache.",
      "com.talnolio.jrebel.apache.", "com.talnolio.jrebel.bouncycastle.", "com.talnolio.jrebel.gson.", "com.talnolio.jrebel.json.",
      "com.talnolio.jrebel.segmentio.", "org.json.simple.", "org.slf4j." };

  private final String agentLocation;

  public AgentMiscIntegration() {
    CodeSource source = AgentMiscIntegration.class.getProtectionDomain().getCodeSource();
    agentLocation = source == null ? null : source.getLocation().toExternalForm();
  }

  public boolean isRebelSystemClass(String className) {
    return agentResource(className) != null;
  }

  /** @return the class file of the agent's own class, or null where the agent's jar doesn't hold it. */
  private URL agentResource(String className) {
    ClassLoader agentLoader = AgentMiscIntegration.class.getClassLoader();
    if (agentLocation == null || agentLoader == null)
      return null;
    URL url = agentLoader.getResource(className.replace('.', '/') + ".class");
    // a jar's entries read as jar:<jar URL>!/path, a folder's as <folder URL>path
    return url != null && url.toExternalForm().replaceFirst("^jar:", "").startsWith(agentLocation) ? url : null;
  }

  /** @return whether every class loader shares the agent's one copy of the class. */
  static boolean isShared(String className) {
    if (className.startsWith(SDK) && className.indexOf('.', SDK.length()) < 0)
      return true;
    for (String prefix : SHARED) {
      if (className.startsWith(prefix))
        return true;
    }
    return false;
  }

  /**
   * Defines in the loader, from the agent's bytes, the agent's classes of the given packages and,
   * transitively, the agent's classes that they name, but for the shared ones (a shared class that
   * extends or implements a framework's type is defined too: the agent's loader can't link it).
   * Supertypes are defined first, and the loader's own loadClass then returns these copies
   * (findLoadedClass) to the loader and its children. A class that can't be defined there (its
   * supertype is missing) is left out.
   *
   * @return false where the loader doesn't share the agent's SDK, so its classes can't link there.
   */
  public boolean addIntoLocalPackages(ClassLoader cl, String... packages) {
    try {
      if (cl.loadClass(Plugin.class.getName()) != Plugin.class)
        return false;
      Map<String, byte[]> local = localClasses(packages);
      Set<String> done = new HashSet<String>();
      for (String name : local.keySet())
        define(cl, name, local, done);
      log.debug("Agent packages {} local to {}", Arrays.toString(packages), MiscUtil.identityToString(cl));
      return true;
    }
    catch (Exception e) {
      log.warn("Agent packages {} can't be made local to {}: {}", Arrays.toString(packages), MiscUtil.identityToString(cl), e.toString());
      return false;
    }
  }

  private Map<String, byte[]> localClasses(String... packages) throws IOException {
    Map<String, byte[]> local = new LinkedHashMap<String, byte[]>();
    Deque<String> todo = new ArrayDeque<String>();
    for (String pkg : packages)
      todo.addAll(classesOf(pkg));
    while (!todo.isEmpty()) {
      String name = todo.poll();
      URL url;
      if (local.containsKey(name) || (url = agentResource(name)) == null || isShared(name) && !extendsFramework(name))
        continue;
      byte[] bytes = IoUtil.getBytesAndClose(url.openStream());
      local.put(name, bytes);
      for (String ref : read(bytes).getConstPool().getClassNames()) {
        if (!ref.startsWith("["))
          todo.add(ref.replace('/', '.'));
      }
    }
    return local;
  }

  /** @return the names of the agent's classes in the package (path with '/'), not its subpackages. */
  private List<String> classesOf(String pkg) throws IOException {
    List<String> names = new ArrayList<String>();
    File location;
    try {
      location = new File(new URL(agentLocation).toURI());
    }
    catch (Exception e) {
      throw new IOException("Agent location " + agentLocation + " is no file");
    }
    String prefix = pkg.endsWith("/") ? pkg : pkg + "/";
    if (location.isDirectory()) {
      String[] files = new File(location, prefix).list();
      for (int i = 0; files != null && i < files.length; i++) {
        if (files[i].endsWith(".class"))
          names.add(toClassName(prefix + files[i]));
      }
      return names;
    }
    JarFile jar = new JarFile(location);
    try {
      for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
        String entry = e.nextElement().getName();
        if (entry.startsWith(prefix) && entry.endsWith(".class") && entry.indexOf('/', prefix.length()) < 0)
          names.add(toClassName(entry));
      }
    }
    finally {
      jar.close();
    }
    return names;
  }

  private static String toClassName(String path) {
    return path.substring(0, path.length() - ".class".length()).replace('/', '.');
  }

  /** @return whether the class, or a supertype of the agent's, extends or implements a type that is neither the JDK's nor the agent's. */
  private boolean extendsFramework(String name) throws IOException {
    URL url = agentResource(name);
    if (url == null)
      return !isShared(name) && ClassLoader.getSystemClassLoader().getParent().getResource(name.replace('.', '/') + ".class") == null;
    for (String supertype : supertypes(read(IoUtil.getBytesAndClose(url.openStream())))) {
      if (extendsFramework(supertype))
        return true;
    }
    return false;
  }

  private static List<String> supertypes(ClassFile cf) {
    List<String> names = new ArrayList<String>(Arrays.asList(cf.getInterfaces()));
    if (cf.getSuperclass() != null)
      names.add(cf.getSuperclass());
    return names;
  }

  private static ClassFile read(byte[] bytes) throws IOException {
    return new ClassFile(new DataInputStream(new ByteArrayInputStream(bytes)));
  }

  /** Defines the class in the loader, after its supertypes among the local classes, unless the loader already has it. */
  private static void define(ClassLoader cl, String name, Map<String, byte[]> local, Set<String> done) throws Exception {
    if (!done.add(name))
      return;
    byte[] bytes = local.get(name);
    for (String supertype : supertypes(read(bytes))) {
      if (local.containsKey(supertype))
        define(cl, supertype, local, done);
    }
    Method findLoaded = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
    Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
    findLoaded.setAccessible(true);
    define.setAccessible(true);
    if (findLoaded.invoke(cl, name) != null)
      return;
    try {
      define.invoke(cl, name, bytes, 0, bytes.length, AgentMiscIntegration.class.getProtectionDomain());
    }
    catch (Exception e) {
      log.debug("Could not define {} in {}: {}", name, MiscUtil.identityToString(cl), e.getCause() == null ? e : e.getCause());
    }
  }
}
