/*
 * Builds snapshot nodes. The instance methods take the key from the object's identity hash, and
 * take the parentKey and size from what the size calculator reports for that object. The static
 * methods build nodes that need no calculator: classes, primitives, removal markers and links.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.snapshot;

import org.zeroturnaround.jrebel.toolbar.providers.session.DataUtil;
import org.zeroturnaround.jrebel.toolbar.providers.session.objectsize.ObjectSizeCalculator;

/**
 * Creates various node types, isolates the relationship between size cache and the nodes.
 */
public class DataNodes {
  
  
  private final ObjectSizeCalculator sizeCache;
  
  /**
   * Shared type 6 node with no text and size 0.
   */
  public static final DataNode NULL = DataNodes.makePrimitive(null, 0);


  
  public DataNodes(ObjectSizeCalculator sizeCache) {
    this.sizeCache = sizeCache;
  }
  
  


  public final DataNode make(byte type, Object o) {
    int key = System.identityHashCode(o);
    // System.identityHashCode(null) is 0, so an object with no recorded parent gets parentKey 0.
    int parentKey = System.identityHashCode(sizeCache.getParent(o));
    long size = sizeCache.getSize(o);
    return new DataNode(type, key, parentKey, null, size);
  }
  
  public final DataNode makeMapEntry(Object e, Object v) {
    int key = System.identityHashCode(e);
    int parentKey = System.identityHashCode(sizeCache.getParent(e));
    long size = sizeCache.getSize(e);
    // The value's text goes into desc only when DataUtil.isDirectObject accepts it; otherwise desc
    // stays null and display reads child slot 1.
    return new DataNode((byte) 5, key, parentKey, DataUtil.isDirectObject(v) ? DataUtil.toValue(v) : null, size);
  }
  
  public final DataNode makeString(String o) {
    int key = System.identityHashCode(o);
    int parentKey = System.identityHashCode(sizeCache.getParent(o));
    long size = sizeCache.getSize(o);
    return new DataNode((byte) 6, key, parentKey, DataUtil.toValue(o), size);
  }
  
  

  public static DataNode makePrimitive(String desc, long size) {
    DataNode node = new DataNode((byte) 6, 0, 0, desc, size);
    return node;
  }
  
  
  
  public static DataNode makeClass(Class<?> clazz) {
    // desc holds the fully qualified class name, which getSimpleClassName and
    // getQualifiedClassName read.
    return new DataNode((byte) 1,  System.identityHashCode(clazz), 0, clazz.getName(), 0);
  }
  

  public static DataNode makeRemovedElements(int parentKey, int count, long size) {
    // The key comes from a fresh Object, so it matches no snapshot object. Count 3 and size 120
    // give desc "Removed elements (3)" and diff -120.
    DataNode dataNode = new DataNode((byte) 7, System.identityHashCode(new Object()), parentKey, "Removed elements (" + count + ")", 0);
    dataNode.diff = -size;
    return dataNode;
  }
  
  
  public static final DataNode makeLinkWithDiff(DataNode orig, long diff) {
    // Copies the identity fields from orig and stores orig in children so resolveLink can return
    // it; the link's own size is 0.
    DataNode dataNode = new DataNode((byte) 8,   orig.key, orig.parentKey, orig.desc, 0);
    dataNode.diff = diff;
    dataNode.children = orig;
    return dataNode;
  }
  
  
  

  public static final DataNode makeNullWithDiff(long diff) {
    DataNode dataNode = new DataNode((byte) 8, 0,  0, null, 0);
    dataNode.diff = diff;
    dataNode.children = null;
    return dataNode;
  }
  


}
