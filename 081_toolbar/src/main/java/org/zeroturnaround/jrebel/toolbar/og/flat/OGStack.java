/*
 * Holds a captured object graph as parallel arrays indexed by node number, where a node's parent,
 * size, edges and edge names share its index. put appends nodes in discovery order, so as
 * SinglePass uses it a child's index is above its parent's, which sumSizes relies on. Primitive
 * values, links and objects that were not added live in a separate primitives array addressed by
 * negative indices from -2, with -1 meaning no edge. compact trims the arrays and allocates
 * edgeDiffs and oldIndices once filling is done.
 */
package org.zeroturnaround.jrebel.toolbar.og.flat;

import org.zeroturnaround.jrebel.toolbar.og.ArrayUtil;
import org.zeroturnaround.jrebel.toolbar.og.GraphBoundary;
import org.zeroturnaround.jrebel.toolbar.og.ICollectionRepr;
import org.zeroturnaround.jrebel.toolbar.og.oop.Page;
import org.zeroturnaround.jrebel.toolbar.og.size.Sizes;
import org.zeroturnaround.jrebel.toolbar.providers.session.UniqueChecker;

public class OGStack {
  
  public Object[] objects;
  /**
   * Parent of given object is stored under the same index
   */
  public int[] parents;
  /**
   * Size of given object is stored under the same index
   */
  public long[] sizes;
  /**
   * All edge information. Edge at index i of edges[n] is accessible through objects[edges[n][i]]
   */
  public int[][] edges;
  /**
   * Names of edges
   */
  public String[][] edgeNames;
  public long[][] edgeDiffs;
  /**
   * Indices from another stack.
   */
  public int[] oldIndices;
  /**
   * Index of the last valid element in all arrays. -1 when there is no data.
   */
  public int last = -1;
  
  public Object[] primitives;
  /**
   * Count of stored primitives; slot 0 of primitives is never written, because addPrimitive
   * pre-increments.
   */
  public int prim = 0;
  
  private final GraphBoundary boundary;
  public UniqueChecker visited;
  public Index index = new Index();
  final Sizes sizer;
  
  public OGStack(int initialSize, GraphBoundary boundary, UniqueChecker visited, Sizes sizer) {
    this.objects = new Object[initialSize];
    this.parents = new int[initialSize];
    this.sizes = new long[initialSize];
    this.edges = new int[initialSize][];
    this.edgeNames = new String[initialSize][];
    primitives = new Object[initialSize];
    this.boundary = boundary;
    this.visited = visited;
    this.sizer = sizer;
  }
  
  /**
   * Primitives are indexed from the right, starting with -2.
   * -1 indicates that no index/link is there.
   */
  public int addPrimitive(Object boxed) {
    int newSize = ArrayUtil.newSize(primitives, prim + 1);
    if (newSize > -1) {
      this.primitives = ArrayUtil.resize(primitives, new Object[newSize]);
    }
    // Pre-incrementing maps the first value to slot 1 and index -2; getPrimitive inverts this,
    // e.g. -2 gives slot -1 - (-2) = 1.
    primitives[++prim] = boxed;
    return -1 - prim;
  }
  
  public Object getPrimitive(int index) {
    if (index >= -1) return null;
    return primitives[-1 - index];
  }
  
  public int put(Object o, int parent) {
    if (o == null || !boundary.withinBoundary(o)) {
      return -1;
    }
    // Objects reported by the visited checker are refused with -1; putChild then consults the
    // identity index to link to them instead.
    if (visited.check(o)) {
      return -1;
    }
    checkSize();
    objects[++last] = o;
    parents[last] = parent;
    sizes[last] = sizer.shallowSizeOf(o);
    index.put(System.identityHashCode(o), last);
    return last;
  }
  
  public boolean putSubStackRoot(Object o, int parent, long shallowSize) {
    if (o == null || !boundary.withinBoundary(o)) {
      return false;
    }
    // There is no checkSize, visited check or index entry here, so the stack must already have
    // room at last + 1; leafSize calls it on a fresh stack of capacity 4.
    objects[++last] = o;
    parents[last] = parent;
    sizes[last] = shallowSize;
    return true;
  }
  
  void checkSize() {
    // Grows the five per-node arrays together so they keep equal length; primitives grow
    // separately in addPrimitive.
    int newSize = ArrayUtil.newSize(objects, last + 1);
    if (newSize > -1) {
      this.objects = ArrayUtil.resize(objects, new Object[newSize]);
      this.parents = ArrayUtil.resize(parents, new int[newSize]);
      this.sizes = ArrayUtil.resize(sizes, new long[newSize]);
      this.edges = ArrayUtil.resize(edges, new int[newSize][]);
      this.edgeNames = ArrayUtil.resize(edgeNames, new String[newSize][]);
    }
  }
  
  public void sumSizes(int upTo) {
    // Walking from the highest index down means each child already holds its subtree total when it
    // is added to its parent, e.g. root 16, child 24, grandchild 8: the grandchild makes the child
    // 32, then the child makes the root 48.
    for (int i = last; i >= upTo; i--) {
      if (parents[i] >= 0) {
        sizes[parents[i]] += sizes[i];
      }
    }
  }
  
  public int getChildEdge(int index, String nameToFind) {
    return Descent.getChildEdge(nameToFind, edgeNames[index], edges[index]);
  }
  
  public int getChildEdgeResolveLink(int index, String nameToFind) {
    int childEdge = Descent.getChildEdge(nameToFind, edgeNames[index], edges[index]);
    // A value below -1 is a primitive slot; it becomes the linked node's index, or -1 when that
    // slot holds no OLink.
    if (childEdge < -1) childEdge = NRepr.resolveLinkIdx(getPrimitive(childEdge), this);
    return childEdge;
  }
  
  public boolean hasChildEdge(int index, String nameToFind) {
    return Descent.hasChildEdge(nameToFind, edgeNames[index]);
  }

  public void accept(OGStackVisitor visitor) {
    for (int i = 0; i <= last; i++) {
      visitor.visitNode(this, i);
      if (edges[i] != null) {
        for (int j = 0; j < edges[i].length; j++) {
          visitor.visitEdge(this, i, j);
        }
      }
      visitor.visitNodeAfterEdges(this, i);
    }
  }
  
  public OGStack compact() {
    // After this point put must not be called, because visited and index are null.
    visited = null;
    index = null;
    int newSize = last + 1;
    objects = ArrayUtil.downsize(objects, new Object[newSize]);
    parents = ArrayUtil.downsize(parents, new int[newSize]);
    sizes = ArrayUtil.downsize(sizes, new long[newSize]);
    edges = ArrayUtil.downsize(edges, new int[newSize][]);
    edgeNames = ArrayUtil.downsize(edgeNames, new String[newSize][]);
    edgeDiffs = new long[newSize][];
    oldIndices = new int[newSize];
    // Only index 0 keeps the value 0; every other node starts with -1, meaning no counterpart.
    for (int i = 1; i < newSize; i++) {
      oldIndices[i] = -1;
    }
    newSize = prim + 1;
    primitives = ArrayUtil.downsize(primitives, new Object[newSize]);
    return this;
  }

  public Object getRepr(int index) {
    if (index > -1) {
      return objects[index];
    }
    return getPrimitive(index);
  }

  public long getSize(int index) {
    if (index > -1) {
      return sizes[index];
    }
    return 0;
  }
  
  public boolean isFoldedMapEntry(int index) {
    Object pRepr = index > -1 ? objects[index] : null;
    if (pRepr instanceof MERepr) {
      if (((MERepr) pRepr).isFolded(this, index)) return true;
    }
    return false;
  }
  
  
  public boolean isPaginated(int index) {
    Object pRepr = index > -1 ? objects[index] : null;
    if (pRepr instanceof ICollectionRepr) {
      // A collection paginates by its child count; building the node here also runs the folding
      // visitor on it.
      return Page.shouldPaginate(new OGStackNode(this, index).getChildrenCount());
    } 
    
    else if (pRepr instanceof MERepr) {
      // A map entry paginates as its folded value; an index of -1 reads as null and so gives
      // false.
      return isPaginated(((MERepr) pRepr).foldEntryToValue(this, index));
    }
    return false;
  }
  
}
