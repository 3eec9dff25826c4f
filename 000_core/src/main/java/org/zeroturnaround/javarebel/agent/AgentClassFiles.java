package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * The class files on disk of the classes the reloader has seen, with the bytes last seen, so a
 * change of the file shows.
 */
class AgentClassFiles {

  private static final ClassFileState NOT_ON_DISK = new ClassFileState(null, null);

  private final Map<Class<?>, ClassFileState> states = new WeakHashMap<Class<?>, ClassFileState>();

  static class ClassFileState {
    final File file;
    long lastModified;
    byte[] bytes;

    ClassFileState(File file, byte[] bytes) {
      this.file = file;
      this.bytes = bytes;
      this.lastModified = file == null ? 0 : file.lastModified();
    }

    /** @return the bytes of the file where they changed since last seen, else null. */
    byte[] changedBytes() {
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

  synchronized List<Class<?>> trackedClasses() {
    List<Class<?>> result = new ArrayList<Class<?>>();
    for (Map.Entry<Class<?>, ClassFileState> e : states.entrySet()) {
      if (e.getValue() != NOT_ON_DISK)
        result.add(e.getKey());
    }
    return result;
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
