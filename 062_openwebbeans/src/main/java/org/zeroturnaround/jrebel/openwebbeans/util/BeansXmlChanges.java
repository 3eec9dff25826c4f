package org.zeroturnaround.jrebel.openwebbeans.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.openejb.jee.Beans;
import org.zeroturnaround.jrebel.openwebbeans.openejb.JrBeans;

/**
 * What changed between two readings of a module's beans.xml files: classes that came into or
 * left the alternatives, stereotypes, decorators and interceptors.
 */
public class BeansXmlChanges {

  public static final BeansXmlChanges NO_CHANGES = new BeansXmlChanges(Collections.<String> emptySet(), Collections.<String> emptySet());

  private final Set<String> addedClasses;
  private final Set<String> removedClasses;

  public BeansXmlChanges(JrBeans updated, JrBeans previous) {
    this(classes((Beans) updated), classes((Beans) previous));
  }

  private BeansXmlChanges(Set<String> updated, Set<String> previous) {
    addedClasses = new HashSet<String>(updated);
    addedClasses.removeAll(previous);
    removedClasses = new HashSet<String>(previous);
    removedClasses.removeAll(updated);
  }

  private static Set<String> classes(Beans beans) {
    Set<String> result = new HashSet<String>();
    addAll(result, beans.getAlternativeClasses());
    addAll(result, beans.getAlternativeStereotypes());
    addAll(result, beans.getDecorators());
    addAll(result, beans.getInterceptors());
    return result;
  }

  private static void addAll(Set<String> to, Collection<String> from) {
    if (from != null) {
      to.addAll(from);
    }
  }

  public boolean isBeansXmlChanged() {
    return !addedClasses.isEmpty() || !removedClasses.isEmpty();
  }

  public Set<String> getAddedClasses() {
    return addedClasses;
  }

  public Set<String> getRemovedClasses() {
    return removedClasses;
  }

  @Override
  public String toString() {
    return "beans.xml added " + addedClasses + ", removed " + removedClasses;
  }
}
