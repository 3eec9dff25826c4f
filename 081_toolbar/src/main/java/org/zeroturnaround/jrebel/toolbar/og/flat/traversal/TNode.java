/*
 * Captures one object-graph index at a given traversal depth. It reads the object's representation
 * from the OGStack and decides where the child indexes and edge names come from. Equality and hash
 * use the index alone, and ordering sorts by depth and then by index.
 */
package org.zeroturnaround.jrebel.toolbar.og.flat.traversal;

import org.zeroturnaround.jrebel.toolbar.og.flat.CRepr;
import org.zeroturnaround.jrebel.toolbar.og.flat.MERepr;
import org.zeroturnaround.jrebel.toolbar.og.flat.MRepr;
import org.zeroturnaround.jrebel.toolbar.og.flat.OGStack;

public class TNode implements Comparable<TNode> {

  private final Object repr;
  public final int index;
  public final int[] edges;
  public final String[] names;
  public final int depth;

  public TNode(OGStack stack, int index, int depth) {
    this.repr = stack.objects[index];
    this.index = index;
    Object repr = stack.objects[index];
    // The first matching check wins: MERepr computes edges and names from the stack, and CRepr
    // gives element indexes with null names. MRepr uses its own arrays, and anything else uses the
    // stack's per-index edges and edgeNames.
    if (repr instanceof MERepr) {
      this.edges = ((MERepr) repr).getEdges(stack, index);
      this.names = ((MERepr) repr).getEdgeNames(stack, index);
    } else if (repr instanceof CRepr) {
      this.edges = ((CRepr) repr).elems;
      this.names = null;
    } else if (repr instanceof MRepr) {
      this.edges = ((MRepr) repr).elems;
      this.names = ((MRepr) repr).names;
    } else {
      this.edges = stack.edges[index];
      this.names = stack.edgeNames[index];
    }
    this.depth = depth;
  }

  /**
   * Depends only on index, consistent with equals, so the same index seen at two depths counts as
   * one node.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + index;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    TNode other = (TNode) obj;
    if (index != other.index)
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "[" + index + "] " + repr;
  }

  @Override
  public int compareTo(TNode o) {
    // For example, depth 2 index 5 sorts before depth 3 index 1, and at equal depth index 4 comes
    // before index 9.
    if (depth == o.depth) return index - o.index;
    return depth - o.depth;
  }

}
