/*
 * Serves snapshot nodes from an in-memory hash table keyed by int hash, filling in object nodes'
 * field names lazily on lookup. The constructor looks up the root once so its names are ready.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.snapshot;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.toolbar.providers.session.UniqueChecker;

public class InMemoryDataNode implements DataCacheReader {
  
  protected static final Logger logger = LoggerFactory.getLogger("XRebel");
  
  private final DataNode root;
  private final LowMemoryOverheadHashMap<DataNode> table;
  private long rootChildrenTotalSize = -1;
  
  public InMemoryDataNode(DataNode root, LowMemoryOverheadHashMap<DataNode> table) {
    this.root = root;
    this.table = table;
    get(HashCode.valueOf(root.key));
  }
  
  public DataNode getRoot() {
    return root;
  }
  
  /**
   * Sums sizes of the root map's node children, skipping any that UniqueChecker reports, so a node
   * shared by several entries counts once.
   */
  public long getRootChildrenTotalSize() {
    assert root.type == NodeType.MAP;
    if (rootChildrenTotalSize > -1) return rootChildrenTotalSize;
    Object[] children = (Object[]) root.children;
    
    long size = 0;
    UniqueChecker uniques = new UniqueChecker(16);
    for (int i = 0; i < root.getChildCountWithoutRemovals(this); i++) {
      Object o = children[i];
      if (o instanceof HashCode || o instanceof DataNode) {
        if (!uniques.check(o)) {
          DataNode c = get(o);
          if (c != null) {
            size += c.size;
          }
        }
      }
    }
    return size;
  }
  
  /**
   * DataNode keys come back unchanged. HashCode keys walk the bucket chain, because a bucket also
   * holds other hashes; hash 0 yields null.
   */
  public DataNode get(Object key) {
    if (key instanceof DataNode) {
      initChildrenNames((DataNode) key);
      return (DataNode) key;
    }
    if (key == null) return null;
    int hash = ((HashCode) key).value;
    if (hash == 0) return null;

    for (DataNode e = table.get(hash); e != null; e = e.next()) {
      if (e.key == hash) {
        initChildrenNames(e);
        return e;
      }
    }
    return null;
  }

  /**
   * Object nodes take their class node's name array by reference, or an empty array when the class
   * is unknown.
   */
  private void initChildrenNames(DataNode e) {
    e = e.resolveLink();
    if (e != null && e.isObject() && e.childrenNames == null) {
      DataNode klass = e.getClassNode(this);
      if (klass == null) {
        e.childrenNames = new String[0];
      } else {
        e.childrenNames = klass.childrenNames;
      }
    }
  }

}
