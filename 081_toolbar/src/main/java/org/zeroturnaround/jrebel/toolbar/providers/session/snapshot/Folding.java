package org.zeroturnaround.jrebel.toolbar.providers.session.snapshot;

import org.zeroturnaround.jrebel.toolbar.providers.session.objectsize.ObjectSizeCalculator;

/**
 * Folds a collection's internals out of its elements' paths: an element found below the
 * collection (through its entries or arrays) is counted as the collection's direct child.
 */
public class Folding {

  private final ObjectSizeCalculator sizeCache;

  public Folding(ObjectSizeCalculator sizeCache) {
    this.sizeCache = sizeCache;
  }

  public void foldInternalPath(Object parent, Object child) {
    if (child != null && parent != null && sizeCache.getParent(child) != parent && sizeCache.isCalculatedAt(child, parent)) {
      sizeCache.foldParents(child, parent);
    }
  }
}
