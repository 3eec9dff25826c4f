package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * The class files on disk of the classes the reloader has seen, with the bytes last seen, so a
 * change of the file shows: each class that the agent's transformer sees defined from a class file
 * in a folder (or in a folder that the rebel.xml of its class path entry names), and the classes
 * that plug-ins ask about.
 */
class AgentClassFiles {

  private static final ClassFileState NOT_ON_DISK = new ClassFileState(null, null);

  private static final RebelSource[] NO_SOURCES = new RebelSource[0];

  private final Map<Class<?>, ClassFileState> states = new WeakHashMap<Class<?>, ClassFileState>();

  /** The class files of the classes being defined, by loader and name, until a check finds the classes. */
  private final Map<ClassLoader, Map<String, ClassFileState>> beingDefined = new WeakHashMap<ClassLoader, Map<String, ClassFileState>>();

  /** The rebel.xml folders of each class path entry seen (none where it has no rebel.xml). */
  private final Map<String, RebelSource[]> rebelSources = new ConcurrentHashMap<String, RebelSource[]>();

  private boolean configured;

  private Method findLoadedClass;

  static class ClassFileState {
    final File file;
    long lastModified;
    byte[] bytes;
    /** For a class without a file: the bytes handed in for it since the last check. */
    byte[] next;
    /** A check has looked for the class being defined (which a second check drops as undefined). */
    boolean seen;

    ClassFileState(File file, byte[] bytes) {
      this.file = file;
      this.bytes = bytes;
      this.lastModified = file == null ? 0 : file.lastModified();
    }

    /** @return the bytes of the file where they changed since last seen, else null. */
    byte[] changedBytes() {
      if (file == null) {
        byte[] now = next;
        next = null;
        return now == null || Arrays.equals(now, bytes) ? null : now;
      }
      long lm = file.lastModified();
      if (lm == lastModified)
        return null;
      lastModified = lm;
      byte[] now = read(file);
      return now == null || Arrays.equals(now, bytes) ? null : now;
    }
  }

  /** @return the state of the class file, or null where the class has no class file on disk. */
  synchronized ClassFileState state(Class<?> klass) {
    ClassFileState state = states.get(klass);
    Map<String, ClassFileState> defined = state == null ? beingDefined.get(klass.getClassLoader()) : null;
    if (defined != null && (state = defined.remove(klass.getName())) != null)
      states.put(klass, state);
    if (state == null) {
      state = NOT_ON_DISK;
      File file = fileOf(klass);
      byte[] bytes = file == null ? null : read(file);
      if (bytes != null)
        state = new ClassFileState(file, bytes);
      states.put(klass, state);
    }
    return state == NOT_ON_DISK ? null : state;
  }

  /** Tracks a class that was defined from the bytes, without a file (a generated class). */
  synchronized void track(Class<?> klass, byte[] bytes) {
    states.put(klass, new ClassFileState(null, bytes));
  }

  /** Hands in new bytes for a class tracked without a file: the next check of the class redefines it with them. */
  synchronized boolean setNextBytes(Class<?> klass, byte[] bytes) {
    ClassFileState state = states.get(klass);
    if (state == null || state == NOT_ON_DISK || state.file != null)
      return false;
    state.next = bytes;
    return true;
  }

  /**
   * The transformer's call as a class is being defined: tracks its class file where it lies in a
   * folder that the rebel.xml of the class path entry names, else in the entry where that is a folder.
   *
   * @return the bytes to define the class from: those of the rebel.xml folder's file, else the bytes given.
   */
  synchronized byte[] track(ClassLoader loader, String name, ProtectionDomain domain, byte[] bytes) {
    URL entry = loader == null || domain == null || domain.getCodeSource() == null ? null : domain.getCodeSource().getLocation();
    if (entry == null)
      return bytes;
    String path = name.replace('.', '/') + ".class";
    File file = null;
    for (RebelSource source : rebelSources(entry)) {
      if (source.acceptPath(path) && new File(source.getDir(), path).isFile()) {
        file = new File(source.getDir(), path);
        break;
      }
    }
    byte[] own = file == null ? bytes : read(file);
    File dir = ResourceUtil.getFileFromURL(entry);
    if (file == null && dir != null && dir.isDirectory())
      file = new File(dir, path);
    if (own == null || file == null || !file.isFile())
      return bytes;
    Map<String, ClassFileState> classes = beingDefined.get(loader);
    if (classes == null)
      beingDefined.put(loader, classes = new HashMap<String, ClassFileState>());
    classes.put(name, new ClassFileState(file, own));
    return own;
  }

  /** The folders that the rebel.xml of the class path entry names, read once; the first one read tells the IDE. */
  private RebelSource[] rebelSources(URL entry) {
    RebelSource[] sources = rebelSources.get(entry.toString());
    if (sources == null) {
      sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(entry);
      if (sources == null)
        sources = NO_SOURCES;
      else if (sources.length > 0 && !configured) {
        configured = true;
        IDENotificationsFactory.getInstance().notify("Project configured", "rebel.xml in " + entry, IDENotificationLevel.INFO, IDENotificationType.CONFIGURED_CALLBACK);
      }
      rebelSources.put(entry.toString(), sources);
    }
    return sources;
  }

  synchronized List<Class<?>> trackedClasses() {
    for (Map.Entry<ClassLoader, Map<String, ClassFileState>> loader : beingDefined.entrySet()) {
      for (Iterator<Map.Entry<String, ClassFileState>> it = loader.getValue().entrySet().iterator(); it.hasNext();) {
        Map.Entry<String, ClassFileState> e = it.next();
        Class<?> klass = findLoadedClass(loader.getKey(), e.getKey());
        if (klass != null && !states.containsKey(klass))
          states.put(klass, e.getValue());
        if (klass != null || e.getValue().seen)
          it.remove();
        else
          e.getValue().seen = true;
      }
    }
    List<Class<?>> result = new ArrayList<Class<?>>();
    for (Map.Entry<Class<?>, ClassFileState> e : states.entrySet()) {
      if (e.getValue() != NOT_ON_DISK)
        result.add(e.getKey());
    }
    return result;
  }

  /** The class of that name that the loader defined, or null (not yet, or its definition failed). */
  private Class<?> findLoadedClass(ClassLoader loader, String name) {
    try {
      if (findLoadedClass == null) {
        findLoadedClass = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
        findLoadedClass.setAccessible(true);
      }
      Class<?> klass = (Class<?>) findLoadedClass.invoke(loader, name);
      return klass != null && klass.getClassLoader() == loader ? klass : null;
    }
    catch (Exception e) {
      LoggerFactory.getInstance().debug("Could not find class {} in {}: {}", name, loader, e);
      return null;
    }
  }

  private static File fileOf(Class<?> klass) {
    ClassLoader cl = klass.getClassLoader();
    if (cl == null || klass.isArray() || klass.isPrimitive())
      return null;
    Integration integration = IntegrationFactory.getInstance();
    ClassResourceSource source = integration instanceof AgentIntegration ? ((AgentIntegration) integration).getRegisteredSource(cl) : null;
    Resource resource = source == null ? null : source.getClassResource(klass.getName());
    return ResourceUtil.getFileFromURL(resource != null ? resource.toURL() : cl.getResource(klass.getName().replace('.', '/') + ".class"));
  }

  private static byte[] read(File file) {
    try {
      return java.nio.file.Files.readAllBytes(file.toPath());
    }
    catch (Exception e) {
      return null;
    }
  }
}
