package org.zeroturnaround.jrebel.toolbar.providers.session.snapshot;

/**
 * Collects the nodes of a snapshot in a table by their key.
 */
public class SnapshotCollectorVisitor implements SnapshotVisitor {

  public final LowMemoryOverheadHashMap<DataNode> table = new LowMemoryOverheadHashMap<DataNode>();

  public void visitDataNode(DataNode node) {
    if (node != null) {
      table.put(node);
    }
  }
}
