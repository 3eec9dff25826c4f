package org.zeroturnaround.javarebel.agent;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Test helper: loads the classes of the given jars itself (child first), running the agent's
 * processors on each as the agent's transformer does; the JDK and the agent's own classes come
 * from the parent, so patched code shares the agent's singletons.
 */
public class PatchingClassLoader extends URLClassLoader {

  private final AgentIntegration integration;

  public PatchingClassLoader(AgentIntegration integration, URL... jars) {
    super(jars, PatchingClassLoader.class.getClassLoader());
    this.integration = integration;
  }

  /** The jar or folder on the test class path that holds the named class. */
  public static URL locationOf(String className) {
    try {
      return Class.forName(className, false, PatchingClassLoader.class.getClassLoader())
          .getProtectionDomain().getCodeSource().getLocation();
    }
    catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e);
    }
  }

  protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    Class<?> c = findLoadedClass(name);
    if (c == null && !name.startsWith("java.") && !name.startsWith("org.zeroturnaround.")) {
      byte[] b = patchedBytes(name);
      if (b != null)
        c = defineClass(name, b, 0, b.length);
    }
    if (c == null)
      return super.loadClass(name, resolve);
    if (resolve)
      resolveClass(c);
    return c;
  }

  /** The named class from the jars as the processors leave it (null where the jars lack it), without defining it. */
  public byte[] patchedBytes(String name) {
    URL url = findResource(name.replace('.', '/') + ".class");
    if (url == null)
      return null;
    byte[] bytes = new ClassLoaderResourceSource.UrlResource(url).getBytes();
    byte[] patched = integration.process(this, name, bytes);
    return patched == null ? bytes : patched;
  }
}
