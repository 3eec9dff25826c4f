package org.zeroturnaround.jrebel.openwebbeans.util;

import java.util.HashSet;
import java.util.Set;

/**
 * The changes one rescan of a module found: classes with new beans, classes whose bean
 * annotations were removed, and the beans.xml changes.
 */
public class BeanChanges {

  private final Set<String> newClasses;
  private final BeansXmlChanges beansXmlChanges;
  private final Set<String> removedClasses;

  public BeanChanges(Set<String> newClasses, BeansXmlChanges beansXmlChanges, Set<String> removedClasses) {
    this.newClasses = newClasses;
    this.beansXmlChanges = beansXmlChanges;
    this.removedClasses = removedClasses;
  }

  /**
   * New bean classes and the classes beans.xml now lists.
   */
  public Set<String> getAddedClasses() {
    Set<String> result = new HashSet<String>(newClasses);
    result.addAll(beansXmlChanges.getAddedClasses());
    return result;
  }

  public Set<String> getRemovedClasses() {
    return removedClasses;
  }

  /**
   * Classes beans.xml no longer lists.
   */
  public Set<String> getRemovedBeans() {
    return beansXmlChanges.getRemovedClasses();
  }

  @Override
  public String toString() {
    return "new " + newClasses + ", removed " + removedClasses + ", " + beansXmlChanges;
  }
}
