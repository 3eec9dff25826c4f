package org.zeroturnaround.jrebel.core.glassfish.deployment;

import org.zeroturnaround.jrebel.core.glassfish.JrClear;
import org.zeroturnaround.jrebel.core.glassfish.JrRestore;

/**
 * The web bundle descriptor, a root deployment descriptor which keeps the EJB references and web
 * components added while reloading.
 */
public interface JrWebBundleDescriptor extends JrClear, JrRestore, JrRootDeploymentDescriptor {
}
