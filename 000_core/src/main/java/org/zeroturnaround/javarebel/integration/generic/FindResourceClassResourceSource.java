package org.zeroturnaround.javarebel.integration.generic;

import java.net.URL;
import java.net.URLClassLoader;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.agent.ClassLoaderResourceSource;

/**
 * Finds class files through the class loader's own findResource, so among its own class path
 * alone, not its parents' (as a child-first loader finds its classes).
 */
public class FindResourceClassResourceSource implements ClassResourceSource {

  private final URLClassLoader loader;

  public FindResourceClassResourceSource(URLClassLoader loader) {
    this.loader = loader;
  }

  public Resource getClassResource(String className) {
    URL url = loader.findResource(className.replace('.', '/') + ".class");
    return url == null ? null : new ClassLoaderResourceSource.UrlResource(url);
  }
}
