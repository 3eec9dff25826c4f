package org.zeroturnaround.jrebel.openwebbeans.xbean;

import java.util.Set;

public interface JrAnnotationFinder {
  boolean rescan();
  void reset();
  /**
   * Returns null when the last rescan found no new classes or after reset.
   */
  Set<String> newClasses();
}
