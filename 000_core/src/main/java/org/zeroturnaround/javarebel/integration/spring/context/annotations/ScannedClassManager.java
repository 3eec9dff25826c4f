package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The classes that the component scans of a bean factory found.
 */
public class ScannedClassManager {

  private final Set<String> classNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  /** Takes over what another factory's scans found (a factory that replaces a temporary one). */
  public void addScannedClassManager(ScannedClassManager other) {
    classNames.addAll(other.classNames);
  }
}
