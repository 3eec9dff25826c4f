/*
 * Childless node holding a fixed id, size and repr under a parent ANode. It reports zero children
 * and an empty range list, and returns null from getChildren.
 */
package org.zeroturnaround.jrebel.toolbar.og.oop;

import java.util.Collections;
import java.util.List;

public final class Leaf extends ANode {

  public final int id;
  public ANode parent;
  public final long size;
  public final Object repr;

  public Leaf(int id, ANode parent, long size, Object repr) {
    this.id = id;
    this.parent = parent;
    this.size = size;
    this.repr = repr;
  }

  @Override
  public String getId() {
    // For example, a parent id "x" and id 3 give "x/3"; this assumes parent is non-null.
    return parent.getId() + "/" + String.valueOf(id);
  }

  @Override
  public Object getRepr() {
    return repr;
  }

  @Override
  public List<Edge> getChildren() {
    // Returns null rather than an empty list, so callers of getChildren must check for null on
    // leaves.
    return null;
  }

  @Override
  public long getSize() {
    return size;
  }

  @Override
  public ANode getParent() {
    return parent;
  }

  @Override
  public int getChildrenCount() {
    return 0;
  }

  @Override
  public List<Edge> getChildren(int start, int end) {
    return Collections.emptyList();
  }

}
