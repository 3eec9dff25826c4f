package org.zeroturnaround.jrebel.core.glassfish.deployment;

/**
 * The deployment's component validator, whose caches are reset before it validates again.
 */
public interface JrComponentValidator {
  void jrResetCaches();
}
