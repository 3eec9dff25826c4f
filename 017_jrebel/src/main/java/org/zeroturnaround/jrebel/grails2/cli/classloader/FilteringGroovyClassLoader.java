package org.zeroturnaround.jrebel.grails2.cli.classloader;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.FindResourceClassResourceSource;

/**
 * The GroovyClassLoader that a forked Grails process creates for the project's classes:
 * registered with JRebel, its resources passed through a {@link FilteringResourceDelegate}.
 */
public class FilteringGroovyClassLoader extends GroovyClassLoader {

  private final FilteringResourceDelegate delegate = new FilteringResourceDelegate();

  public FilteringGroovyClassLoader() {
    super();
    IntegrationFactory.getInstance().registerClassLoader(this, new FindResourceClassResourceSource(this));
  }

  public URL findResource(String name) {
    return delegate.findResource(name, super.findResource(name));
  }

  public Enumeration<URL> findResources(String name) throws IOException {
    return delegate.findResources(name, super.findResources(name));
  }
}
