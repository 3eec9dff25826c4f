package org.zeroturnaround.jrebel.toolbar.providers.session.singlepass;

import org.zeroturnaround.jrebel.toolbar.og.flat.LazyDiffVisitor;
import org.zeroturnaround.jrebel.toolbar.og.flat.OGStack;

/**
 * A session snapshot taken in a single pass: its object graph, and the differ against the
 * snapshot before it (null for the first one).
 */
public class NewOG {

  public final OGStack oldStack;
  public final OGStack newStack;
  public final LazyDiffVisitor diffVisitor;

  public NewOG(OGStack oldStack, OGStack newStack) {
    this.oldStack = oldStack;
    this.newStack = newStack;
    this.diffVisitor = oldStack != null ? new LazyDiffVisitor(oldStack) : null;
  }

  /** @return the size of the whole graph: its root's, children summed in */
  public long getTotalSize() {
    return rootSize(newStack);
  }

  /** @return the change in size since the snapshot before, 0 for the first */
  public long getTotalDiff() {
    return oldStack == null ? 0 : rootSize(newStack) - rootSize(oldStack);
  }

  private static long rootSize(OGStack stack) {
    return stack.last < 0 ? 0 : stack.sizes[0];
  }
}
