/*
 * Call jrMark, then jrAdded or jrRemoved for class names, then jrClear.
 */
package org.zeroturnaround.jrebel.openwebbeans.was;

import java.util.Set;

public interface JrManager {
  void jrMark();
  void jrClear();
  Set<String> jrAdded();
  Set<String> jrRemoved();
}
