package org.zeroturnaround.jrebel.websphere.common;

/**
 * Added to the annotation scanner's bidirectional map so entries of a changed class can be dropped.
 */
public interface RebelBidirectionalMap {
  void removeByHolder(String holder);

  void removeByHeld(String held);
}
