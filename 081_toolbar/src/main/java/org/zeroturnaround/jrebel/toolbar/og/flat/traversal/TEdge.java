/*
 * Refers to one outgoing edge of a TNode by its position in that node's edges and names arrays.
 */
package org.zeroturnaround.jrebel.toolbar.og.flat.traversal;

public class TEdge {
  public final TNode node;
  public final int edgeIndex;

  public TEdge(TNode node, int edgeIndex) {
    this.node = node;
    this.edgeIndex = edgeIndex;
  }

  @Override
  public String toString() {
    return node.toString() + " -> " + node.names[edgeIndex];
  }
}
