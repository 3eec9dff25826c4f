package org.zeroturnaround.jrebel.core.weld;

import java.util.Set;

/**
 * What one rescan of a bean deployment archive found: the classes added to it, changed and
 * removed since its last scan, and whether its beans.xml changed.
 */
public class BeanDeploymentArchiveChanges {

  private final Set<String> addedClasses;
  private final Set<String> changedClasses;
  private final Set<String> removedClasses;
  private final boolean beansXmlChanged;

  public BeanDeploymentArchiveChanges(Set<String> addedClasses, Set<String> changedClasses, Set<String> removedClasses, boolean beansXmlChanged) {
    this.addedClasses = addedClasses;
    this.changedClasses = changedClasses;
    this.removedClasses = removedClasses;
    this.beansXmlChanged = beansXmlChanged;
  }

  public Set<String> getAddedClasses() {
    return addedClasses;
  }

  public boolean isBeansXmlChanged() {
    return beansXmlChanged;
  }

  public String toString() {
    return "added " + addedClasses + ", changed " + changedClasses + ", removed " + removedClasses
        + (beansXmlChanged ? ", beans.xml changed" : "");
  }
}
