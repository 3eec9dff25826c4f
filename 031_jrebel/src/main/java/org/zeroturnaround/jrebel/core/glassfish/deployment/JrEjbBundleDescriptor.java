package org.zeroturnaround.jrebel.core.glassfish.deployment;

import java.util.Set;

import org.zeroturnaround.jrebel.core.glassfish.JrReinitialize;

/**
 * The EJB bundle descriptor, a root deployment descriptor. getEjbs is the descriptor's own method.
 */
public interface JrEjbBundleDescriptor extends JrReinitialize, JrRootDeploymentDescriptor {
  Set getEjbs();
}
