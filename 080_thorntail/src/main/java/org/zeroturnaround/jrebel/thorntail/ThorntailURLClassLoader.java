package org.zeroturnaround.jrebel.thorntail;

import java.net.URL;
import java.net.URLClassLoader;

import org.zeroturnaround.javarebel.MiscIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * See {@link org.zeroturnaround.jrebel.thorntail.cbp.RunnerCBP}
 */
public class ThorntailURLClassLoader extends URLClassLoader {

  /**
   * Used when Runner.createClassLoader() creates its class loader without a parent,
   * so that rebel system classes can still be loaded.
   */
  public ThorntailURLClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    // Rebel system classes are looked up in the system class loader first. If they are not found
    // there, lookup falls back to this loader's URLs.
    if (MiscIntegrationFactory.getInstance().isRebelSystemClass(name)) {
      try {
        return MiscUtil.getSystemClassLoader().loadClass(name);
      } catch (ClassNotFoundException ignored) {}
    }

    return super.findClass(name);
  }
}
