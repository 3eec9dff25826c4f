package org.zeroturnaround.jrebel.toolbar.og;

import org.zeroturnaround.jrebel.toolbar.og.oop.ANode;
import org.zeroturnaround.jrebel.toolbar.og.oop.Edge;

public interface ICollectionRepr {
  
  /** Returns an edge from parent to a metaelement representing removed elements, or null if there are none. */
  public Edge getRemovedElements(ANode parent);
  
  /**
   * Implementations may replace rather than add to earlier counts.
   */
  public void addRemovedElements(int count, long size);
  
}
