/*
 * Read access to snapshot nodes: the root node and lookup of a node by key.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.snapshot;

public interface DataCacheReader {
  
  DataNode getRoot();
  
  DataNode get(Object parent);
  
}
