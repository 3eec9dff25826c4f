/*
 * Predicate deciding whether a node lies inside the part of the graph to explore; NONE accepts
 * every node.
 */
package org.zeroturnaround.jrebel.toolbar.og;

public interface GraphBoundary {
  
  public boolean withinBoundary(Object node);
  
  public static GraphBoundary NONE = new GraphBoundary() {
    @Override
    public boolean withinBoundary(Object node) {
      return true;
    }
  };

}
