package org.zeroturnaround.jrebel.toolbar.og.flat;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.jrebel.toolbar.og.oop.ANode;
import org.zeroturnaround.jrebel.toolbar.og.oop.Edge;
import org.zeroturnaround.jrebel.toolbar.og.oop.Leaf;

/**
 * Steps from a node of an {@link OGStack} to its children. An edge holds the child's index in the
 * stack, a primitive's index (below -1, a value or an {@link OLink}) or -1 for null; edge names
 * sit at the same positions, where a node has them.
 */
public final class Descent {

  private Descent() {
  }

  /** @return the position of the named edge, or -1 */
  public static int getEdgeIndex(String name, String[] names) {
    if (names != null) {
      for (int i = 0; i < names.length; i++) {
        if (names[i] != null && names[i].equals(name)) {
          return i;
        }
      }
    }
    return -1;
  }

  public static boolean hasChildEdge(String name, String[] names) {
    return getEdgeIndex(name, names) != -1;
  }

  /** @return the edge of that name (what it points to), or -1 */
  public static int getChildEdge(String name, String[] names, int[] edges) {
    int i = getEdgeIndex(name, names);
    return i == -1 || edges == null ? -1 : edges[i];
  }

  /**
   * @return the edges from start (inclusive) to end (exclusive) of the node, each to an
   *         {@link OGStackNode}, or to a {@link Leaf} holding a primitive's value (links resolved)
   *         or null; named by the edge names where there are some, by position otherwise
   */
  public static List<Edge> getChildren(OGStack stack, ANode node, int start, int end, int[] edges, String[] names, long[] diffs) {
    List<Edge> result = new ArrayList<Edge>();
    if (edges == null) {
      return result;
    }
    end = Math.min(end, edges.length);
    for (int i = Math.max(start, 0); i < end; i++) {
      int target = edges[i];
      if (target < -1) {
        int linked = NRepr.resolveLinkIdx(stack.getPrimitive(target), stack);
        if (linked > -1) {
          target = linked;
        }
      }
      ANode child;
      if (target > -1) {
        child = new OGStackNode(stack, target);
      } else {
        child = new Leaf(i, node, 0, stack.getPrimitive(target));
      }
      String name = names != null && i < names.length ? names[i] : "[" + i + "]";
      long diff = diffs != null && i < diffs.length ? diffs[i] : 0;
      result.add(new Edge(child, name, diff, i));
    }
    return result;
  }
}
