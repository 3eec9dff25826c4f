package org.zeroturnaround.jrebel.websphere.servlet.wlp;

/**
 * Added to Liberty's annotation targets so changed classes are scanned again.
 */
public interface RebelAnnotationTargets {
  void setDirty();

  void rescan(Object classSource);

  void unscan(String className);
}
