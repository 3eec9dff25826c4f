package org.zeroturnaround.jrebel.grails2.cli.classloader;

import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Filters what the Grails command line's class loaders find on their own class path: Spring
 * Loaded's classes and resources are hidden, so Grails does not take Spring Loaded for its reloading
 * agent where JRebel reloads instead.
 */
public class FilteringResourceDelegate {

  private static final String SPRING_LOADED = "org/springsource/loaded/";

  private static boolean isFiltered(String name) {
    return name != null && (name.startsWith(SPRING_LOADED) || name.startsWith("/" + SPRING_LOADED));
  }

  /** @return the resource found, or null where the name is filtered. */
  public URL findResource(String name, URL found) {
    return isFiltered(name) ? null : found;
  }

  /** @return the resources found, or none where the name is filtered. */
  public Enumeration<URL> findResources(String name, Enumeration<URL> found) {
    return isFiltered(name) ? Collections.<URL>emptyEnumeration() : found;
  }
}
