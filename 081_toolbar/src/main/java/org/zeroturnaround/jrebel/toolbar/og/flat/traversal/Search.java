/*
 * Searches the flattened object graph by running a level-by-level Traversal from the root with a
 * visitor. searchTreeForm collects every edge whose name contains the filter. findShortestPathTo
 * stops at the first edge that reaches the target index. Traversal has no early exit, so that
 * search throws the private Found exception to end the walk and catches it to return the edge.
 */
package org.zeroturnaround.jrebel.toolbar.og.flat.traversal;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.jrebel.toolbar.og.flat.OGStack;

public class Search {

  private final OGStack stack;

  public Search(OGStack stack) {
    this.stack = stack;
  }

  /**
   * The edge name is lowercased but the filter is not, so the caller must pass a lowercase filter
   * to match case-insensitively.
   */
  public List<TEdge> searchTreeForm(String filter) {
    SearchVisitor visitor = new SearchVisitor(filter);
    new Traversal().acceptTreeVisitor(stack, visitor);
    return visitor.results;
  }

  /**
   * Levels are visited in depth order, so the first matching edge comes from the shallowest
   * parent. Returns null when no edge reaches the target.
   */
  public TEdge findShortestPathTo(final int index) {
    final int p = stack.parents[index];
    // If the parent is a folded map entry, the edge to that parent is searched for instead.
    final int targetIdx = p > -1 && stack.isFoldedMapEntry(p) ? p : index; // hack: for collapsed map entries, target their parent
    try {
      new Traversal().acceptTreeVisitor(stack, new TreeVisitor() {

        @Override
        public void visitNode(TNode node) {
        }

        @Override
        public void visitEdge(TNode node, int i) {
          if (node.edges[i] == targetIdx) {
            // Throwing unwinds Traversal at once, so no further nodes are built.
            throw new Found(new TEdge(node, i));
          }
        }
      });
      return null;
    } catch (Found f) {
      return f.edge;
    }
  }

  private static final class Found extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public final TEdge edge;

    public Found(TEdge edge) {
      this.edge = edge;
    }

  }

  private static final class SearchVisitor implements TreeVisitor {

    private final List<TEdge> results = new ArrayList<>();
    private final String filter;

    public SearchVisitor(String filter) {
      this.filter = filter;
    }

    @Override
    public void visitNode(TNode node) {
    }

    @Override
    public void visitEdge(TNode node, int i) {
      // Nodes with null names, such as collection nodes, are never matched.
      if (node.names != null && node.names[i].toLowerCase().contains(filter)) {
        results.add(new TEdge(node, i));
      }
    }

  }

}
