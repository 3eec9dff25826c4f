package org.zeroturnaround.jrebel.core.glassfish.deployment;

/**
 * The deployment's ApplicationHolder, giving the application it holds.
 */
public interface JrApplicationHolder {
  JrApplication getJrApplication();
}
