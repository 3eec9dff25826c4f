package org.zeroturnaround.jrebel.core.glassfish.deployment;

/**
 * A root deployment descriptor that keeps the validator that visited it and can validate itself
 * again.
 */
public interface JrRootDeploymentDescriptor {

  void jrRevalidate();

  void jrSaveValidator(Object visitor);
}
