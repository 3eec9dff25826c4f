/*
 * Groups up to PAGE_SIZE consecutive children of an OGStackNode into one tree node. The
 * constructor fetches that slice at once through the parent's getChildren(start, end) and sums the
 * children's sizes and diffs. Its getters therefore return values fixed at construction.
 */
package org.zeroturnaround.jrebel.toolbar.og.oop;

import java.util.List;

import org.zeroturnaround.jrebel.toolbar.og.flat.OGStackNode;

public class Page implements INode {
  public static final int PAGE_SIZE = 10;

  private final OGStackNode parent;
  public final int pageNr;
  private final int start;
  private final int end;
  private long size, diff;
  private final List<Edge> children;

  public Page(OGStackNode parent, int pageNr, int max) {
    this.parent = parent;
    this.pageNr = pageNr;
    this.start = pageNr * PAGE_SIZE;
    // End is exclusive and clamped to the child count; for example, page 2 of 23 children covers
    // 20 to end 23.
    this.end = Math.min(start + PAGE_SIZE, max);
    this.size = 0L;
    this.children = parent.getChildren(start, end);
    for (Edge edge : children) {
      this.size += edge.to.getSize();
      this.diff += edge.diff;
    }
  }

  public String getId() {
    return parent.getId() + "/p" + pageNr;
  }

  public INode getParent() {
    return parent;
  }

  public int getDepth() {
    return parent.getDepth() + 1;
  }

  public Object getRepr() {
    // The label shows an inclusive range, hence end - 1, for example "[20..22]".
    return new MetaRepr("[" + start + ".." + (end - 1) + "]");
  }

  public long getSize() {
    return size;
  }

  public long getDiff() {
    return diff;
  }

  public List<Edge> getChildren() {
    return children;
  }

  public int getChildrenCount() {
    return children.size();
  }

  public static boolean shouldPaginate(int childCount) {
    // Pagination starts above 15 children: 15 stay flat, and 16 split into two pages.
    return childCount > Page.PAGE_SIZE * 1.5;
  }

  /**
   * For example, child 27 falls on page 2.
   */
  public static int pageNrOf(int childIndex) {
    return childIndex / PAGE_SIZE;
  }

}
