/*
 * A lightweight view of one stack index that adapts the flat arrays to the ANode tree API. It
 * takes children from a map entry, a CRepr or an MRepr element list before falling back to the
 * recorded edges and edge names. Each construction runs CollectionFoldingVisitor on its index,
 * including nodes made by getParent and OGStack.isPaginated.
 */
package org.zeroturnaround.jrebel.toolbar.og.flat;

import java.util.List;

import org.zeroturnaround.jrebel.toolbar.og.PARepr;
import org.zeroturnaround.jrebel.toolbar.og.oop.ANode;
import org.zeroturnaround.jrebel.toolbar.og.oop.Edge;
import org.zeroturnaround.jrebel.toolbar.og.oop.Page;

public class OGStackNode extends ANode {

  public final OGStack stack;
  public final int index;
  
  public OGStackNode(OGStack stack, int index) {
    super();
    this.stack = stack;
    this.index = index;
    accept(new CollectionFoldingVisitor());
  }

  public String getId() {
    return String.valueOf(index);
  }

  public Object getRepr() {
    return stack.objects[index];
  }

  public long getSize() {
    return stack.sizes[index];
  }

  @Override
  public OGStackNode getParent() {
    int parentIdx = stack.parents[index];
    // The root's parent is -1, so it yields null.
    return parentIdx > -1 ? new OGStackNode(stack, parentIdx) : null;
  }

  public int getChildrenCount() {
    Object repr = getRepr();
    if (repr instanceof MERepr) {
      return ((MERepr) repr).getChildrenCount(this);
    } else if (repr instanceof CRepr) {
      return ((CRepr) repr).elems.length;
    } else if (repr instanceof MRepr) {
      return ((MRepr) repr).elems.length;
    }
    // Without recorded edges (SinglePass records none for primitive arrays or for leaves measured
    // by a sub-pass), a PARepr reports its array length; anything else gives -1.
    int[] edges = stack.edges[index];
    if (edges != null) return edges.length;
    if (repr instanceof PARepr) {
      return ((PARepr) repr).getArrayLength();
    }
    return -1;
  }

  @Override
  public List<Edge> getChildren(int start, int end) {
    Object repr = getRepr();
    if (repr instanceof MERepr) {
      // start and end are not passed to the map entry, which returns all of its children.
      return ((MERepr) repr).getChildren(this);
    } 
    if (repr instanceof CRepr) {
      // A CRepr has element indices but no names, hence the null names.
      return Descent.getChildren(stack, this, start, end, ((CRepr) repr).elems, null, stack.edgeDiffs[index]);
    } 
    if (repr instanceof MRepr) {
      return Descent.getChildren(stack, this, start, end, ((MRepr) repr).elems, ((MRepr) repr).names, stack.edgeDiffs[index]);
    }
    // Plain objects and object arrays use the edges and names recorded by SinglePass.
    return Descent.getChildren(stack, this, start, end, stack.edges[index], stack.edgeNames[index], stack.edgeDiffs[index]);
  }
  
  public int[] getAllEdges() {
    Object repr = getRepr();
    if (repr instanceof MERepr) {
      return ((MERepr) repr).getEdges(this);
    } 
    if (repr instanceof CRepr) {
      return ((CRepr) repr).elems;
    } 
    if (repr instanceof MRepr) {
      return ((MRepr) repr).elems;
    }
    return stack.edges[index];
  }

  public String[] getAllEdgeNames() {
    Object repr = getRepr();
    if (repr instanceof MERepr) {
      return ((MERepr) repr).getEdgeNames(stack, index);
    }
    if (repr instanceof CRepr) {
      return null;
    } 
    if (repr instanceof MRepr) {
      return ((MRepr) repr).names;
    }
    return stack.edgeNames[index];
  }
  
  public void accept(OGStackVisitor visitor) {
    visitor.visitNode(stack, index);
  }
  
  public Page getPage(int pageNr) {
    return new Page(this, pageNr, Integer.MAX_VALUE);
  }

}
