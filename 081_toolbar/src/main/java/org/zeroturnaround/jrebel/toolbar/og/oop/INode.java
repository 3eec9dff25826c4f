/*
 * Contract for displayed tree nodes: identity, parent chain, repr object, size, and children as
 * Edges.
 */
package org.zeroturnaround.jrebel.toolbar.og.oop;

import java.util.List;

public interface INode {

  public String getId();

  public int getDepth();

  public INode getParent();

  public Object getRepr();

  public long getSize();

  public List<Edge> getChildren();

  public int getChildrenCount();

}
