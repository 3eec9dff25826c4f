package org.zeroturnaround.jrebel.toolbar.providers.session.snapshot;

/**
 * Told about each node that a {@link SnapshotBuilder} makes.
 */
public interface SnapshotVisitor {

  void visitDataNode(DataNode node);
}
