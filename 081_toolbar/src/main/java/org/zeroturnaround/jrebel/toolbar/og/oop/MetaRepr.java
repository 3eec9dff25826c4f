package org.zeroturnaround.jrebel.toolbar.og.oop;

/**
 * Helper object repr used as tree metadata, not belonging to the object graph whatsoever.
 */
public class MetaRepr {
  /**
   * Returned by toString as the tree label.
   */
  public final String desc;

  public MetaRepr(String desc) {
    this.desc = desc;
  }

  @Override
  public String toString() {
    return desc;
  }

}
