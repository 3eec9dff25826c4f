/*
 * Byte codes for a snapshot node's kind, read from DataNode.type; a LINK_WITH_DIFF node keeps its
 * target in children.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.snapshot;

public final class NodeType {

  public static final byte OBJECT = 0;
  public static final byte CLASS = 1;
  public static final byte MAP = 2;
  public static final byte COLLECTION = 3;
  public static final byte ARRAY = 4;
  public static final byte MAP_ENTRY = 5;
  public static final byte PRIMITIVE = 6;
  public static final byte REMOVAL = 7;
  public static final byte LINK_WITH_DIFF = 8;// links with diff info

}
