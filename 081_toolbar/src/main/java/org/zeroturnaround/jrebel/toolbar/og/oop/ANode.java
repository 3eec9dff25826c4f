/*
 * Base for tree nodes that builds a node's children as Edge objects. Large collection reprs are
 * split into Page children. PARepr arrays give one Leaf per kept element plus a "More Elements"
 * leaf when truncated. Other nodes use the subclass's getChildren(start, end) sorted by name.
 * Collection reprs may also append a removed-elements edge, which getUIChildrenCount counts too.
 */
package org.zeroturnaround.jrebel.toolbar.og.oop;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.zeroturnaround.jrebel.toolbar.og.ICollectionRepr;
import org.zeroturnaround.jrebel.toolbar.og.PARepr;
import org.zeroturnaround.jrebel.toolbar.og.flat.OGStackNode;

public abstract class ANode implements INode {

  @Override
  public abstract ANode getParent();

  @Override
  public int getDepth() {
    int depth = 0;
    INode n = this;
    while (n != null) {
      depth++;
      n = n.getParent();
    }
    return depth;
  }

  @Override
  public List<Edge> getChildren() {
    int count = getChildrenCount();
    List<Edge> children;
    Object repr = getRepr();
    if (repr instanceof ICollectionRepr && Page.shouldPaginate(count)) {
      // For example, 23 children exceed 15, giving ceil(23/10) = 3 pages: 0..9, 10..19 and 20..22.
      // The cast requires a paginated node to be an OGStackNode.
      int pages = (int) Math.ceil((double) count / Page.PAGE_SIZE);
      children = new ArrayList<>(pages);
      for (int i = 0; i < pages; i++) {
        Page n = new Page((OGStackNode) this, i, count);
        children.add(new Edge(n, n.getRepr().toString(), n.getDiff(), i));
      }
    } else if (repr instanceof PARepr) {
      PARepr paRepr = (PARepr) getRepr();
      Object array = paRepr.topElements;
      children = new ArrayList<Edge>(count);
      for (int i = 0; i < count; i++) {
        Leaf n = new Leaf(i, this, 0L, Array.get(array, i));
        children.add(new Edge(n, String.valueOf(i), 0L, i));
      }
      // A count below origLength means the array was cut. For example, 5 of 12 adds a leaf reading
      // "More Elements (7)" with id Integer.MAX_VALUE.
      if (count < paRepr.origLength) {
        Leaf n = new Leaf(Integer.MAX_VALUE, this, 0L, new MetaRepr("More Elements (" + (paRepr.origLength - count) + ")"));
        children.add(new Edge(n, "...", 0L, Integer.MAX_VALUE));
      }
    } else {
      // Sorted by String.compareTo on edge names; the PARepr branch above keeps index order
      // instead.
      children = count > 0 ? sorted(getChildren(0, count)) : new ArrayList<Edge>(0);
    }

    // Appended after paging or sorting, so the removed-elements edge ends up last in the list.
    if (repr instanceof ICollectionRepr) {
      Edge removedElements = ((ICollectionRepr) repr).getRemovedElements(this);
      if (removedElements != null) {
        children.add(removedElements);
      }
    }
    return children;
  }

  public abstract List<Edge> getChildren(int start, int end);

  static List<Edge> sorted(List<Edge> edges) {
    Collections.sort(edges, new Comparator<Edge>() {
      @Override
      public int compare(Edge o1, Edge o2) {
        return o1.name.compareTo(o2.name);
      }
    });
    return edges;
  }

  /**
   * Raw child count, plus one when the collection repr reports a removed-elements edge.
   */
  public int getUIChildrenCount() {
    int count = getChildrenCount();
    Object repr = getRepr();
    if (repr instanceof ICollectionRepr) {
      Edge removedElements = ((ICollectionRepr) repr).getRemovedElements(this);
      if (removedElements != null) {
        count++;
      }
    }
    return count;
  }

}
