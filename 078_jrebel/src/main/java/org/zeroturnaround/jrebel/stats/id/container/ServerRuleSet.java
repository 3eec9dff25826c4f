/*
 * Runs the container detectors a subclass supplies against a root folder and returns the first
 * non-null result, falling back to a type-only detection. identifyContainer stores a fresh
 * InvestigatorContext before any detector runs, so detectors reading getContext see that root.
 */
package org.zeroturnaround.jrebel.stats.id.container;

import java.io.File;
import java.util.Collection;

public abstract class ServerRuleSet {

  /**
   * Replaced on each identifyContainer call; volatile makes the latest context visible to threads
   * calling getContext.
   */
  private volatile InvestigatorContext context;

  public interface ContainerDetector {
    ContainerInfo detect();
  }

  protected abstract Collection<ContainerDetector> getContainerDetectors();

  protected abstract ContainerInfo detectServerTypeOnly(InvestigatorContext context);

  protected void setContext(InvestigatorContext context) {
    this.context = context;
  }

  protected InvestigatorContext getContext() {
    return context;
  }

  public ContainerInfo identifyContainer(File root) {
    setContext(new InvestigatorContext(root));

    for (ContainerDetector containerDetector : getContainerDetectors()) {
      try {
        ContainerInfo containerInfo = containerDetector.detect();
        if (containerInfo == null) {
          continue;
        }
        return containerInfo;
      } catch (InvestigatorException e) {
        // ignore
      } catch (Throwable ex) {
        // SecurityException passes through unchanged; any other unexpected throwable stops the
        // whole run instead of trying later detectors.
        if (ex instanceof SecurityException) {
          throw (SecurityException) ex;
        }
        throw new RuntimeException("Unexpected exception detected during rule set processing", ex);
      }
    }
    try {
      // Any failure of the fallback, errors included, yields null.
      return detectServerTypeOnly(context);
    } catch (Throwable e) {
      return null;
    }
  }
}
