/*
 * Builds the rows of a tree-table view over an OGStack object graph. When a LazyDiffVisitor is
 * present, each node is passed to it before being read, so diff values are filled in. getNode
 * returns one row and getBranch returns a node's or page's children in order. navigateTo takes the
 * edge that Search finds for an index, collects that edge's ancestor chain into an index-sorted
 * map, and expands the chain into rows with the target edge highlighted. toTreeElement turns each
 * edge into a row, using formatShort and formatLong to follow links, fold map entries to their
 * value, and escape strings for HTML.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.browsing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.zeroturnaround.jrebel.toolbar.og.NARepr;
import org.zeroturnaround.jrebel.toolbar.og.ORepr;
import org.zeroturnaround.jrebel.toolbar.og.PARepr;
import org.zeroturnaround.jrebel.toolbar.og.flat.Descent;
import org.zeroturnaround.jrebel.toolbar.og.flat.LazyDiffVisitor;
import org.zeroturnaround.jrebel.toolbar.og.flat.MERepr;
import org.zeroturnaround.jrebel.toolbar.og.flat.NRepr;
import org.zeroturnaround.jrebel.toolbar.og.flat.OGStack;
import org.zeroturnaround.jrebel.toolbar.og.flat.OGStackNode;
import org.zeroturnaround.jrebel.toolbar.og.flat.OLink;
import org.zeroturnaround.jrebel.toolbar.og.flat.traversal.Search;
import org.zeroturnaround.jrebel.toolbar.og.flat.traversal.TEdge;
import org.zeroturnaround.jrebel.toolbar.og.flat.traversal.TNode;
import org.zeroturnaround.jrebel.toolbar.og.oop.Edge;
import org.zeroturnaround.jrebel.toolbar.og.oop.INode;
import org.zeroturnaround.jrebel.toolbar.og.oop.Page;
import org.zeroturnaround.jrebel.toolbar.providers.session.singlepass.NewOG;

/**
 * A general browsing class.
 *
 */
public final class NewBrowsing {

  /**
   * The graph being browsed; its parents, edges, edgeNames, edgeDiffs and objects arrays are all
   * indexed by node index.
   */
  private OGStack stack;

  /**
   * May be null; every use is guarded, and without it no node is annotated with diff data.
   */
  private LazyDiffVisitor diffVisitor;

  public NewBrowsing(OGStack stack, LazyDiffVisitor lazyDiffVisitor) {
    this.stack = stack;
    this.diffVisitor = lazyDiffVisitor;
  }

  public NewBrowsing(NewOG snapshot) {
    this.stack = snapshot.newStack;
    this.diffVisitor = snapshot.diffVisitor;
  }

  /**
   * With pageNr > -1 this returns the row for that page of node idx. Otherwise it returns the row
   * for the edge from the node's parent to idx, or null when none of the parent's children is an
   * OGStackNode with that index.
   */
  public TreeElement getNode(int idx, int pageNr) {
    OGStackNode node = new OGStackNode(stack, idx);
    if (this.diffVisitor != null) {
      node.accept(this.diffVisitor);
    }

    if (pageNr > -1) {
      Page page = node.getPage(pageNr);
      return toTreeElement(node, page);
    }

    // Only direct OGStackNode children of the parent are matched; edges to other node kinds are
    // passed over.
    OGStackNode parent = node.getParent();
    List<Edge> edges = parent.getChildren();
    for (Edge edge : edges) {
      if (edge.to instanceof OGStackNode) {
        if (((OGStackNode) edge.to).index == idx) {
          return toTreeElement(parent, edge);
        }
      }
    }

    return null;
  }

  /**
   * Each child target is visited by the diff visitor before conversion, so its row carries diff
   * data.
   */
  public List<TreeElement> getBranch(int idx, int pageNr) {
    OGStackNode origNode = new OGStackNode(stack, idx);
    if (this.diffVisitor != null) {
      origNode.accept(this.diffVisitor);
    }

    // With a page selected, the Page becomes the parent, so row depth is the page depth + 1.
    INode node = pageNr > -1 ? origNode.getPage(pageNr) : origNode;

    List<Edge> edges = node.getChildren();
    List<TreeElement> elems = new ArrayList<TreeElement>();
    for (Edge edge : edges) {
      if (this.diffVisitor != null && edge.to instanceof OGStackNode) {
        ((OGStackNode)edge.to).accept(this.diffVisitor);
      }
      elems.add(toTreeElement(node, edge));
    }

    // Sets order to 0, 1, 2 … in list order.
    currentOrderIsNatural(elems);

    return elems;
  }

  /**
   * Returns null when Search finds no edge. The same single-edge list serves as both highlights
   * and expands, so the target row is highlighted and its target's children are listed one level
   * deeper.
   */
  public List<TreeElement> navigateTo(int idx) {
    TEdge targetEdge = new Search(stack).findShortestPathTo(idx);

    if (targetEdge != null) {
      List<TEdge> list = Collections.singletonList(targetEdge);
      TreeMap<Integer, TNode> subTree = getSubTreeContainingAllStartingPointsOf(list);
      return buildSubTreeForTreeTable(subTree, list, list);
    }

    return null;
  }

  /**
   * Appends one row per edge. Highlights are matched on edge.edgeIndex, and null disables
   * highlighting.
   */
  private void addChildren(List<TreeElement> elems, INode parent, List<Edge> edges, Set<Integer> highlights) {
    for (Edge edge : edges) {
      INode child = edge.to;
      if (this.diffVisitor != null && child instanceof OGStackNode) {
        ((OGStackNode)child).accept(this.diffVisitor);
      }
      TreeElement elem = toTreeElement(parent, edge);
      if (highlights != null && highlights.contains(edge.edgeIndex)) {
        elem.highlight = true;
      }
      elems.add(elem);
    }
  }

  /**
   * Walks from each edge's node up stack.parents until -1 or an index already collected, so shared
   * ancestors are stored once. For example, an edge node with index 7 and depth 3, where
   * parents[7]=2 and parents[2]=-1, puts 7 with depth 2 and then 2 with depth 1. The TreeMap
   * iterates in ascending index order.
   */
  public TreeMap<Integer, TNode> getSubTreeContainingAllStartingPointsOf(List<TEdge> edges) {
    TreeMap<Integer, TNode> nodes = new TreeMap<Integer, TNode>();
    for (TEdge edge : edges) {
      TNode node = edge.node;
      for (int n = node.index; n > -1 && ! nodes.containsKey(n); n = stack.parents[n]) {
        node = new TNode(stack, n, node.depth - 1);
        nodes.put(n, node);
      }
    }
    return nodes;
  }

  public List<TreeElement> buildSubTreeForTreeTable(TreeMap<Integer, TNode> subTree, List<TEdge> highlightEdges, List<TEdge> expandEdges) {
    // Groups edge indices per TNode. Lookups below use the fresh TNodes from subTree, so matching
    // relies on TNode's equals and hashCode.
    Map<TNode, Set<Integer>> highlightsByNode = new HashMap<TNode, Set<Integer>>();
    for (TEdge tEdge : highlightEdges) {
      Set<Integer> nHilites = highlightsByNode.get(tEdge.node);
      if (nHilites == null) {
        nHilites = new HashSet<Integer>();
        highlightsByNode.put(tEdge.node, nHilites);
      }
      nHilites.add(tEdge.edgeIndex);
    }
    Map<TNode, Set<Integer>> expandsByNode = new HashMap<TNode, Set<Integer>>();
    for (TEdge tEdge : expandEdges) {
      Set<Integer> nExpands = expandsByNode.get(tEdge.node);
      if (nExpands == null) {
        nExpands = new HashSet<Integer>();
        expandsByNode.put(tEdge.node, nExpands);
      }
      nExpands.add(tEdge.edgeIndex);
    }

    List<TreeElement> elems = new ArrayList<TreeElement>();
    for (TNode node : subTree.values()) {
      // Nodes whose parent index isFoldedMapEntry reports true are skipped, and none of their
      // children are emitted.
      if (stack.isFoldedMapEntry(stack.parents[node.index])) {
        continue;
      }
      if (this.diffVisitor != null) {
        // Annotates the node before its children are read.
        this.diffVisitor.visitNode(stack, node.index);
      }

      OGStackNode n2 = new OGStackNode(stack, node.index);
      List<Edge> e2s = n2.getChildren();
      Set<Integer> highlights = highlightsByNode.get(node);
      Set<Integer> expands = expandsByNode.get(node);
      int valueIndex = node.index;
      boolean paginated = stack.isPaginated(valueIndex);
      // For a paginated node the direct children are mostly pages, so highlights are applied to
      // rows inside the expanded pages instead.
      addChildren(elems, n2, e2s, paginated ? null : highlights);
      if (paginated) {
        // A page is expanded if it holds a highlighted edge, an expand edge, or an edge whose
        // target is itself in subTree, so the path continues through the right page.
        Set<Integer> pageNrsToExpand = new HashSet<Integer>();
        if (highlights != null) {
          for (Integer e : highlights) {
            pageNrsToExpand.add(Page.pageNrOf(e));
          }
        }
        if (expands != null) {
          for (Integer e : expands) {
            pageNrsToExpand.add(Page.pageNrOf(e));
          }
        }
        int[] n2edges = n2.getAllEdges();
        for (int i = 0; i < n2edges.length; i++) {
          // Only non-negative entries are node indices that can be keys of subTree.
          if (n2edges[i] > -1 && subTree.containsKey(n2edges[i])) {
            pageNrsToExpand.add(Page.pageNrOf(i));
          }
        }

        for (Edge edge : e2s) {
          if (edge.to instanceof Page) {
            int pageNr = ((Page)edge.to).pageNr;
            if (pageNrsToExpand.contains(pageNr)) {
              List<Edge> pageChildren = edge.to.getChildren();
              addChildren(elems, edge.to, pageChildren, highlights);
              // Inside an expanded page, children whose edge index is an expand edge also get
              // their own children listed, one level only.
              for (Edge edge2 : pageChildren) {
                if (expands != null && expands.contains(edge2.edgeIndex)) {
                  addChildren(elems, edge2.to, edge2.to.getChildren(), null);
                }
              }
            }
          }
        }
      } else if (expands != null) {
        for (Edge edge : e2s) {
          if (expands.contains(edge.edgeIndex)) {
            addChildren(elems, edge.to, edge.to.getChildren(), null);
          }
        }
      }
    }
    return elems;
  }

  /**
   * Builds the row from the edge target, with depth one below the parent. Value and tooltip come
   * from the target's repr, using index -1 when the target is not a stack node. An OLink repr
   * marks the row off the main path, and its targetId becomes mainPath for linking. An NARepr repr
   * sets outOfBounds.
   */
  public TreeElement toTreeElement(INode parent, Edge edge) {
    TreeElement e = new TreeElement();
    INode n = edge.to;
    e.id = n.getId();
    e.parentId = parent.getId();
    e.depth = parent.getDepth() + 1;
    e.size = n.getSize();
    e.name = edge.name;
    e.diff = edge.diff;
    Object repr = n.getRepr();
    e.value = formatShort(repr, stack, n instanceof OGStackNode ? ((OGStackNode)n).index : -1);
    e.tooltip = formatLong(repr, stack, n instanceof OGStackNode ? ((OGStackNode)n).index : -1);

    e.onMainPath = !(repr instanceof OLink);
    e.outOfBounds = repr instanceof NARepr;
    if (!e.onMainPath) {
      OLink l = (OLink) repr;
      e.mainPath = String.valueOf(l.targetId);
    }

    if (n instanceof Page) {
      e.elementType = "branch";
      e.isDirect = false;
    }

    if (n instanceof OGStackNode) {
      OGStackNode node = (OGStackNode) edge.to;
      if (repr instanceof MERepr) {
        ((MERepr)repr).foldEntryToValue(stack, node.index);
      }
      // A node with UI children is a branch. A leaf is direct unless its repr is a PARepr.
      if (node.getUIChildrenCount() > 0) {
        e.elementType = "branch";
        e.isDirect = false;
      } else {
        e.elementType = null;
        e.isDirect = ! (repr instanceof PARepr);
      }

      // For a map entry, sizeTooltip shows the key and value sizes, e.g. 1234 and 56 give "key: 1
      // 234, value: 56". diffTooltip is set only when the edge has a diff, an edgeDiffs row
      // exists, and at least one of the two diffs is nonzero.
      if (repr instanceof MERepr) {
        int valEdge = Descent.getChildEdge(((MERepr)repr).value, stack.edgeNames[node.index], stack.edges[node.index]);
        if (valEdge != -1) {
          long kSize = stack.getSize(Descent.getChildEdge(((MERepr)repr).key, stack.edgeNames[node.index], stack.edges[node.index]));
          long vSize = stack.getSize(valEdge);
          e.sizeTooltip = "key: " + add100Separator(kSize) + ", value: " + add100Separator(vSize);

          if (edge.diff != 0 && stack.edgeDiffs[node.index] != null) {
            long kDiff = stack.edgeDiffs[node.index][Descent.getEdgeIndex(((MERepr)repr).key, stack.edgeNames[node.index])];
            long vDiff = stack.edgeDiffs[node.index][Descent.getEdgeIndex(((MERepr)repr).value, stack.edgeNames[node.index])];
            if (kDiff != 0 || vDiff != 0) {
              e.diffTooltip = "key: " + add100Separator(kDiff) + ", value: " + add100Separator(vDiff);
            }
          }
        }
        // An index below -1 is read through getPrimitive, which sets outOfBounds and resolves it
        // to a link index. If that index is non-negative, the row shows the value object's
        // formatting.
        if (valEdge < -1) {
          e.outOfBounds = stack.getPrimitive(valEdge) instanceof NARepr;
          valEdge = NRepr.resolveLinkIdx(stack.getPrimitive(valEdge), stack);
        }
        if (valEdge > -1) {
          e.value = formatShort(stack.objects[valEdge], stack, valEdge);
          e.tooltip = formatLong(stack.objects[valEdge], stack, valEdge);
        }
      }

    }

    return e;
  }

  /**
   * Reverses the digits and inserts a space after every third one, then reverses back, so 1234567
   * becomes "1 234 567".
   */
  public String add100Separator(long x) {
    String rDigits = new StringBuilder(String.valueOf(x)).reverse().toString();
    StringBuilder res = new StringBuilder();
    for (int i = 0; i < rDigits.length(); i++) {
      if (i > 0 && i % 3 == 0) {
        res.append(" ");
      }
      res.append(rDigits.charAt(i));
    }
    return res.reverse().toString();
  }

  /**
   * A page row is always on the main path, a branch, and not direct. Its name comes from the
   * page's toString.
   */
  public TreeElement toTreeElement(OGStackNode parent, Page page) {
    TreeElement e = new TreeElement();
    INode n = page;
    e.id = n.getId();
    e.parentId = parent.getId();
    e.depth = parent.getDepth() + 1;
    e.size = n.getSize();
    e.name = page.toString();
    e.diff = page.getDiff();
    Object repr = n.getRepr();
    e.value = formatShort(repr, stack, -1);
    e.tooltip = formatLong(repr, stack, -1);

    e.onMainPath = true;
    e.elementType = "branch";
    e.isDirect = false;

    return e;
  }

  private void currentOrderIsNatural(List<TreeElement> tes) {
    int i = 0;
    for (TreeElement te : tes) {
      te.order = i++;
    }
  }

  /**
   * null gives "null". A map entry that folds to a value index shows that value. Strings are
   * quoted, escaped and shortened. An OLink recurses into its target object, and anything else
   * uses toString.
   */
  public static String formatShort(Object repr, OGStack stack, int index) {
    if (repr == null) {
      return "null";
    }
    if (repr instanceof MERepr) {
      int vi = ((MERepr)repr).foldEntryToValue(stack, index);
      if (vi != -1) {
        return formatShort(stack.getRepr(vi), stack, vi);
      }
    }
    if (repr instanceof String) {
      return "\"" + escape(shorten((String)repr)) + "\"";
    }
    if (repr instanceof OLink) {
      return formatShort(stack.objects[((OLink)repr).targetId], stack, ((OLink)repr).targetId);
    }
    return repr.toString();
  }

  /**
   * Like formatShort, but strings are only escaped, ORepr uses toLongString, and other types give
   * null, so the row has no tooltip.
   */
  public static String formatLong(Object repr, OGStack stack,  int index) {
    if (repr == null) {
      return null;
    }
    if (repr instanceof MERepr) {
      int vi = ((MERepr)repr).foldEntryToValue(stack, index);
      if (vi != -1) {
        return formatLong(stack.getRepr(vi), stack, vi);
      }
    }
    if (repr instanceof String) {
      return escape((String)repr);
    }
    if (repr instanceof OLink) {
      return formatLong(stack.objects[((OLink)repr).targetId], stack, ((OLink)repr).targetId);
    }
    if (repr instanceof ORepr) {
      return ((ORepr)repr).toLongString();
    }
    return null;
  }

  private static String escape(String s) {
    // & is replaced first so the entities added afterwards are not escaped again.
    return s.replace("&", "&amp;").replace("\\", "&#92;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static String shorten(String s) {
    // Strings over 70 characters keep their first 60 plus "... [length]", so a 100-character
    // string ends with "... [100]". Strings of 61 to 70 characters stay whole.
    if (s.length() > 70) {
      return s.substring(0, 60) + "... [" + s.length() + "]";
    } else {
      return s;
    }
  }

}
