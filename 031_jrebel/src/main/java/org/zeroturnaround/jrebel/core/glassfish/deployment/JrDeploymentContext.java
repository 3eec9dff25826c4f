package org.zeroturnaround.jrebel.core.glassfish.deployment;

/**
 * A deployment context that computes its deployable types again after it was marked dirty.
 */
public interface JrDeploymentContext {

  void setLifecycle(Object lifecycle);

  void jrDirty();

  void jrCleanup();
}
