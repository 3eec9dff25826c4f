package org.zeroturnaround.jrebel.core.glassfish.deployment;

import java.util.Map;

import org.zeroturnaround.jrebel.core.glassfish.JrReinitialize;

/**
 * A bundle descriptor that keeps the archivist that read it, so its annotations can be read again.
 */
public interface JrBundleDescriptor extends JrReinitialize, JrRootDeploymentDescriptor {
  void jrSetArchivist(JrArchivist archivist, Map archivistData);
}
