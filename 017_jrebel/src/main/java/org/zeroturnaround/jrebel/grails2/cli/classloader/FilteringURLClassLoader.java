package org.zeroturnaround.jrebel.grails2.cli.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.FindResourceClassResourceSource;

/**
 * The URLClassLoader that the Grails command line creates for the project's build class path:
 * registered with JRebel, its resources passed through a {@link FilteringResourceDelegate}.
 */
public class FilteringURLClassLoader extends URLClassLoader {

  private final FilteringResourceDelegate delegate = new FilteringResourceDelegate();

  public FilteringURLClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
    IntegrationFactory.getInstance().registerClassLoader(this, new FindResourceClassResourceSource(this));
  }

  public URL findResource(String name) {
    return delegate.findResource(name, super.findResource(name));
  }

  public Enumeration<URL> findResources(String name) throws IOException {
    return delegate.findResources(name, super.findResources(name));
  }
}
