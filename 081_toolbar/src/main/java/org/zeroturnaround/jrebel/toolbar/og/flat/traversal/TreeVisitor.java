/*
 * Callbacks for Traversal: visitNode once per reached node, then visitEdge for each child position
 * i.
 */
package org.zeroturnaround.jrebel.toolbar.og.flat.traversal;

public interface TreeVisitor {

  public void visitNode(TNode node);

  public void visitEdge(TNode node, int i);

}
