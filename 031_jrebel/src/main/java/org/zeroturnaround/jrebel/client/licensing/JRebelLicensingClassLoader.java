package org.zeroturnaround.jrebel.client.licensing;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the licensing implementation from the agent jar, ahead of any copy of its classes that
 * the IDE has, while the licensing API ({@link org.zeroturnaround.javarebel.Licensing} and its
 * nested types) comes from the parent, so that the implementation can be used through it.
 */
class JRebelLicensingClassLoader extends URLClassLoader {

  private static final String API = "org.zeroturnaround.javarebel.Licensing";

  JRebelLicensingClassLoader(URL jar, ClassLoader parent) {
    super(new URL[] { jar }, parent);
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    if (name.startsWith("java.") || name.equals(API) || name.startsWith(API + "$"))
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
