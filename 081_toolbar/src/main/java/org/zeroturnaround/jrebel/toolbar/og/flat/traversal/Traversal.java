/*
 * Walks the OGStack breadth-first from index 0, one level at a time. Each level is a list of
 * child-index arrays. Each non-negative index becomes a TNode that the folding visitor sees first,
 * and then the caller's visitor receives visitNode followed by one visitEdge per child. No visited
 * set is kept, so an index reachable through several edges is visited once per edge.
 */
package org.zeroturnaround.jrebel.toolbar.og.flat.traversal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.jrebel.toolbar.og.flat.CollectionFoldingVisitor;
import org.zeroturnaround.jrebel.toolbar.og.flat.OGStack;

public class Traversal {

  private final static List<int[]> ROOT_LEVEL = Collections.singletonList(new int[] { 0 }); // ROOT object is always 0

  private CollectionFoldingVisitor folding = new CollectionFoldingVisitor();

  public void acceptTreeVisitor(OGStack stack, TreeVisitor visitor) {
    List<int[]> nextLevel = ROOT_LEVEL;
    int depth = 0;
    while (!nextLevel.isEmpty()) {
      List<int[]> level = nextLevel;
      nextLevel = new ArrayList<>(8);
      for (int[] idxs : level) {
        for (int idx : idxs) {
          // Negative entries are skipped; for example, an edges array {4, -1} yields only node 4.
          if (idx > -1) {
            folding.visitNode(stack, idx);
            TNode node = new TNode(stack, idx, depth);
            visitor.visitNode(node);

            if (node.edges != null) {
              for (int i = 0; i < node.edges.length; i++) {
                visitor.visitEdge(node, i);
              }
              // The whole array is queued, and the index check above drops its negative entries on
              // the next level.
              nextLevel.add(node.edges);
            }
          }
        }
      }
      // Root nodes have depth 0, and their children have depth 1.
      depth++;
    }
  }

}
