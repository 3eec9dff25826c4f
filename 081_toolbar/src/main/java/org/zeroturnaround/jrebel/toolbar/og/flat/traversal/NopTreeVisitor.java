/*
 * TreeVisitor whose node and edge callbacks both do nothing.
 */
package org.zeroturnaround.jrebel.toolbar.og.flat.traversal;

public class NopTreeVisitor implements TreeVisitor {

  @Override
  public void visitNode(TNode node) {}

  @Override
  public void visitEdge(TNode node, int i) {}

}
