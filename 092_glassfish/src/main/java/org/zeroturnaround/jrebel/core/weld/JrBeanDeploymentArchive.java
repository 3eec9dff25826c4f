package org.zeroturnaround.jrebel.core.weld;

/**
 * A bean deployment archive that can be scanned again when its classes or beans.xml change.
 */
public interface JrBeanDeploymentArchive {

  BdaClasspathManager getBdaClasspathManager();

  BeansXmlMonitor jrGetBeansXmlMonitor();

  boolean jrIsRescannable();

  boolean isRescanNeeded();

  void jrRescan();

  /** What the last rescan found changed since the scan before it. */
  BeanDeploymentArchiveChanges getChanges();

  void rescanFinished();
}
