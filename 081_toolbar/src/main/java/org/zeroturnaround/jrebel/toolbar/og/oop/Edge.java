/*
 * Immutable link to a child node, carrying its display name, a diff value that Page sums, and its
 * child position.
 */
package org.zeroturnaround.jrebel.toolbar.og.oop;

public class Edge {
  public final INode to;
  public final int edgeIndex;
  public final String name;
  public final long diff;
  public Edge(INode to, String name, long diff, int edgeIndex) {
    this.to = to;
    this.name = name;
    this.diff = diff;
    this.edgeIndex = edgeIndex;
  }
}
