/*
 * Holds mutable fields for one archive behind plain getters and setters, with no logic, checks or
 * synchronization of its own, so callers decide when each value is read or written.
 */
package org.zeroturnaround.jrebel.weld2.glassfish;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jboss.weld.bootstrap.WeldBootstrap;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.jrebel.core.weld.BdaClasspathManager;
import org.zeroturnaround.jrebel.core.weld.BeansXmlMonitor;

/**
 * Per-archive state used by GlassfishBeanDeploymentArchiveCBP.
 *
 */
public class GlassfishBeanDeploymentArchiveHelper {
  
  private WeldBootstrap weldBootstrap;
  /**
   * This manager and the monitor below are created with the helper and have no setter, so every
   * getter call returns the same instance.
   */
  private BdaClasspathManager bdaClasspathManager = new BdaClasspathManager();
  private BeansXmlMonitor beansXmlMonitor = new BeansXmlMonitor();
  /**
   * Starts as an empty list; the getter returns the live list, so callers can add to it directly,
   * while setEjbs swaps in another collection, which may be null.
   */
  private Collection<Object> ejbs = new ArrayList<Object>();
  /**
   * These four fields stay null until their setters run, so callers must allow for null before
   * then.
   */
  private Object archive = null;
  private URI archiveUri = null;
  private BeansXml lastPopulateBeansXml = null;
  private MonitoredResource populateResource = null;
  
  /**
   * Has no setter; the getter returns the live set, so callers record names by adding to it, and
   * repeated names are stored once.
   */
  private Set<String> seenClassNames = new HashSet<String>();
  /**
   * Separate from lastPopulateBeansXml, with its own accessors, and likewise null until set.
   */
  private BeansXml previousBeansXml = null;

  public WeldBootstrap getWeldBootstrap() {
    return weldBootstrap;
  }
  public void setWeldBootstrap(WeldBootstrap weldBootstrap) {
    this.weldBootstrap = weldBootstrap;
  }
  public BdaClasspathManager getBdaClasspathManager() {
    return bdaClasspathManager;
  }
  public BeansXmlMonitor getBeansXmlMonitor() {
    return beansXmlMonitor;
  }
  public Collection<Object> getEjbs() {
    return ejbs;
  }
  public void setEjbs(Collection<Object> ejbs) {
    this.ejbs = ejbs;
  }
  public Object getArchive() {
    return archive;
  }
  public void setArchive(Object archive) {
    this.archive = archive;
  }
  public URI getArchiveURI() {
    return archiveUri;
  }
  public void setArchiveURI(URI archiveUri) {
    this.archiveUri = archiveUri;
  }
  public BeansXml getLastPopulateBeansXml() {
    return lastPopulateBeansXml;
  }
  public void setLastPopulateBeansXml(BeansXml lastPopulateBeansXml) {
    this.lastPopulateBeansXml = lastPopulateBeansXml;
  }
  public MonitoredResource getPopulateResource() {
    return populateResource;
  }
  public void setPopulateResource(MonitoredResource populateResource) {
    this.populateResource = populateResource;
  }
  public Set<String> getSeenClassNames() {
    return seenClassNames;
  }
  public BeansXml getPreviousBeansXml() {
    return previousBeansXml;
  }
  public void setPreviousBeansXml(BeansXml previousBeansXml) {
    this.previousBeansXml = previousBeansXml;
  }
  
  
}
