package org.zeroturnaround.jrebel.toolbar.og.flat;

/**
 * Callbacks for OGStack.accept; child is the edge's position, not a node index.
 */
public interface OGStackVisitor {
  void visitNode(OGStack stack, int index);
  void visitEdge(OGStack stack, int index, int child);
  void visitNodeAfterEdges(OGStack stack, int index);
}
