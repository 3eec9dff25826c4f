package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.Resource;

/**
 * Watches one resource: tells whether it changed since it was last asked.
 */
public class MonitoredResource {

  private final Resource resource;
  private long lastModified;

  public MonitoredResource(Resource resource) {
    this.resource = resource;
    this.lastModified = resource.lastModified();
  }

  public Resource getResource() {
    return resource;
  }

  /**
   * @return whether the resource's time of change differs from the one seen last (so a deleted or
   * newly created resource counts as changed); each change is told once.
   */
  public synchronized boolean modified() {
    long now = resource.lastModified();
    if (now == lastModified)
      return false;
    lastModified = now;
    return true;
  }

  public String toString() {
    return String.valueOf(resource.toURL());
  }
}
