/*
 * Represents an object array in the graph by its class and identity hash. It also records how many
 * elements were dropped and their total size, so that a single placeholder leaf can stand in for
 * them.
 */
package org.zeroturnaround.jrebel.toolbar.og;

import org.zeroturnaround.jrebel.toolbar.og.oop.ANode;
import org.zeroturnaround.jrebel.toolbar.og.oop.Edge;
import org.zeroturnaround.jrebel.toolbar.og.oop.Leaf;
import org.zeroturnaround.jrebel.toolbar.og.oop.MetaRepr;

public class ARepr extends ORepr implements ICollectionRepr {
  
  public int removedElementsCount;
  public long removedElementsSize;

  public ARepr(Object[] array) {
    super(array.getClass(), System.identityHashCode(array));
  }
  
  @Override
  public Edge getRemovedElements(ANode parent) {
    // No placeholder is produced when nothing was removed.
    if (removedElementsCount == 0) return null;
    
    Leaf node = new Leaf(Integer.MAX_VALUE, parent, 0, new MetaRepr("Removed Elements (" + removedElementsCount + ")"));
    return new Edge(node, "Removed Elements", -removedElementsSize, Integer.MAX_VALUE);
  }
  
  @Override
  public void addRemovedElements(int count, long size) {
    // Each call replaces the earlier count and size rather than adding to them.
    this.removedElementsCount = count;
    this.removedElementsSize = size;
  }
}
