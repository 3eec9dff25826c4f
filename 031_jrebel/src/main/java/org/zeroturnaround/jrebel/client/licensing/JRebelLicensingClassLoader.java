package org.zeroturnaround.jrebel.client.licensing;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the licensing implementation (the agent's own classes, with its relocated libraries) from
 * the agent jar, ahead of any copy that the IDE has, while the licensing API
 * ({@link org.zeroturnaround.javarebel.Licensing}, its nested types and the proxy types its
 * setProxyProvider takes) and outside libraries come from the parent, so that the implementation
 * can be used through the API.
 */
class JRebelLicensingClassLoader extends URLClassLoader {

  private static final String API = "org.zeroturnaround.javarebel.Licensing";
  private static final String API_PROXY = "org.zeroturnaround.http.Proxy";

  JRebelLicensingClassLoader(URL jar, ClassLoader parent) {
    super(new URL[] { jar }, parent);
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    if (!(name.startsWith("com.talnolio.") || name.startsWith("org.zeroturnaround.")) || name.equals(API) || name.startsWith(API + "$") || name.startsWith(API_PROXY))
      return super.loadClass(name, resolve);
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c == null) {
        try {
          c = findClass(name);
        }
        catch (ClassNotFoundException e) {
          return super.loadClass(name, resolve);
        }
      }
      if (resolve)
        resolveClass(c);
      return c;
    }
  }
}
