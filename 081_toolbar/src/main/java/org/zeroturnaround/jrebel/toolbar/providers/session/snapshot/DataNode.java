/*
 * Holds one node of a memory snapshot: its identity key, the key of the first recorded parent,
 * size, type code, description and children. Display text, counts, class lookups and root paths
 * are derived from these fields through a DataCacheReader. Children are kept in one array. For
 * types 0, 2 and 3, and for type 4 when it holds Object elements, the last slot refers to the
 * class node, so counts and scans leave that slot out. Type 7 nodes mark removed elements and type
 * 8 nodes wrap another node as a link. Nodes chain into LowMemoryOverheadHashMap buckets through
 * next.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.snapshot;

import java.util.Arrays;

import org.zeroturnaround.jrebel.toolbar.providers.session.DataUtil;
import org.zeroturnaround.jrebel.toolbar.providers.session.objectgraph.OGPath;
import org.zeroturnaround.jrebel.toolbar.providers.session.objectgraph.OGPathBuilder;

@SuppressWarnings("serial")
public class DataNode implements LowMemoryOverheadHashMap.IEntry {

  public final byte type;
  public final int key;
  public final int parentKey; // not main path parent, just what was first
  public final long size;
  public final String desc;

  /**
   * Kept until a factory sets it; removed-element markers and links overwrite it in DataNodes.
   */
  public long diff = 9223372036854775806L;
  
  // child field names for given object (when available), same order as children
  public String[] childrenNames;

  // direct children; for objects, lists and object arrays the last one references the class node
  public Object children;


  
  protected DataNode(byte type, int key, int parentKey, String desc, long size) {
    this.type = type;
    this.key = key;
    this.parentKey = parentKey;
    this.desc = desc;
    this.size = size;
  }

  /**
   * Number of children, not counting the trailing class reference.
   */
  public int getChildCount() {
    if (children == null) return 0;
    // A type 0 node with children [a, b, classRef] reports 2. Type 4 drops the last slot only for
    // an Object component type, so an int[] of length 3 reports 3.
    if (type == 0 || type == 3 || type == 2) {
      return DataUtil.getNvlLength(children) - 1; // last one always is reference
                                                  // to class
    } else if (type == 4) {
      Class<?> ct = children.getClass().getComponentType();
      return DataUtil.getNvlLength(children) - (Object.class == ct ? 1 : 0);
      
    } else {
      return DataUtil.getNvlLength(children);
    }
  }
  
  /**
   * Child count minus the removed elements marker, if there is one.
   */
  public int getChildCountWithoutRemovals(DataCacheReader cache) {
    final int childCount = this.getChildCount();
    return this.hasRemovedElements(cache) ? childCount - 1 : childCount;
  }
  
  /**
   * Inspects only the last counted child, so a removed-elements marker must sit just before the
   * class reference. A value that DataUtil.isDirectObject accepts is never looked up; otherwise
   * the cached node must exist and be of type 7.
   */
  public final boolean hasRemovedElements(final DataCacheReader cache) {
    final int childCount = this.getChildCount();
    if (childCount > 0 && this.children instanceof Object[]) {
      final Object o = ((Object[]) this.children)[childCount - 1]; // last child is the last element

      if (DataUtil.isDirectObject(o)) return false;

      final DataNode child = cache.get(o);
      if (child != null) {
        return child.type == 7;
      }
    }
    
    return false;
  }
  
  /**
   * regular object? or custom types list/map/array?
   */
  public final boolean isObject() {
    return type == 0;
  }
  
  public final boolean hasPrefilledNames() {
    return (type == 3 || type == 4) && childrenNames != null;
  }
  
  /**
   * For displayed number of elements, does not include removals,
   * -1 for plain objects and classes
   */
  public final int getCountableElementCount(final DataCacheReader cache) {
    if (isObject() || type == 1) return -1;
    return getChildCountWithoutRemovals(cache);
  }



  /**
   * What to display in the UI, using simple class names
   */
  public final String desc(final DataCacheReader cache) { // see fullDesc

    // Primitive arrays are named from the Java component type: an int[] of length 3 with key 255
    // gives int[3]@ff. Object arrays use the simple name of the class node in their last slot.
    if (type == 4) {
      Class<?> ct = children.getClass().getComponentType();
      if (Object.class != ct)
        return ct.getName() + "[" + getChildCountWithoutRemovals(cache) + "]" + "@" + Integer.toHexString(key);


      // get the class
      final DataNode classNode = getClassNode(cache);
      if (classNode != null) {
        return classNode.getSimpleClassName() + "[" + getChildCountWithoutRemovals(cache) + "]" + "@" + Integer.toHexString(key);
      }
    } else if (type == 5) {
      // Slot 1 of a map entry's children is looked up as the value, and the entry is shown with
      // the value's text.
      final DataNode valueNode = cache.get(((Object[]) children)[1]);
      if (valueNode != null)
        return valueNode.desc(cache);
      return "Map Entry";
    } else if ((type == 0 || type == 5 || type == 3 || type == 2)
        && desc == null && cache != null) {
      // get the class
      final DataNode classNode = getClassNode(cache);
      if (classNode != null) {
        String name = classNode.getSimpleClassName();
        
        return name + "@" + Integer.toHexString(key);
      }
    }
    else if (type == 6 || type == 7) {
      return desc;
    }
    // Used when no class node is found or when desc is set: desc "x" with key 16 gives x@10.
    return (desc == null ? "" : desc) + "@" + Integer.toHexString(key);
  }
  
  /**
   * Takes the same branches as desc but uses qualified class names; map entries still show the
   * value's short desc.
   */
  public final String fullDesc(final DataCacheReader cache) { // see desc

    if (type == 4) {
      Class<?> ct = children.getClass().getComponentType();
      if (Object.class != ct)
        return ct.getName() + "[" + getChildCountWithoutRemovals(cache) + "]" + "@" + Integer.toHexString(key);


      // get the class
      final DataNode classNode = getClassNode(cache);
      if (classNode != null) {
        return classNode.getQualifiedClassName() + "[" + getChildCountWithoutRemovals(cache) + "]" + "@" + Integer.toHexString(key);
      }
    } else if (type == 5) {
      final DataNode valueNode = cache.get(((Object[]) children)[1]);
      if (valueNode != null)
        return valueNode.desc(cache);
      return "Map Entry";
    } else if ((type == 0 || type == 5 || type == 3 || type == 2)
        && desc == null && cache != null) {
      // get the class
      final DataNode classNode = getClassNode(cache);
      if (classNode != null) {
        String name = classNode.getQualifiedClassName();
        
        return name + "@" + Integer.toHexString(key);
      }
    }
    else if (type == 6 || type == 7) {
      return desc;
    }
    return (desc == null ? "" : desc) + "@" + Integer.toHexString(key);
  }
  
  public final String getQualifiedClassName() {
    return desc;
  }

  public final String getSimpleClassName() {
    String name = getQualifiedClassName();
    // Keeps the text after the last dot, so java.util.HashMap gives HashMap; a name ending in a
    // dot is returned unchanged.
    int dot = name.lastIndexOf('.');
    if (dot > -1 && dot < name.length() - 1) {
      name = name.substring(dot + 1);
    }
    return name;
  }



  /**
   * Uses the same rule as getChildCount for which nodes carry a trailing class slot.
   */
  public boolean hasClassRef() {
    boolean hasClassRef = (type == 0 || type == 3 || type == 2);
    
    if (type == 4) { // if generic array of objects, class reference available
      Class<?> ct = children.getClass().getComponentType();
      if (Object.class == ct) {
        hasClassRef = true;
      }
    }
    return hasClassRef;
  }
  
  public final DataNode getClassNode(DataCacheReader cache) {
    if (isObject() || type == 4 ||  type == 3 || type == 2) {
      // The class reference is always read from the last slot of the children array.
      Object[] c = (Object[]) children;
      return cache.get(c[c.length - 1]);
    } else {
      return null;
    }
  }


  public final int hashCodeForCompare() {
    int h = key; // exclude diff and parent from hash
    // Size is truncated to int here.
    h = 37 * h + ((int)size);
    h = 37 * h + type;
    if (childrenNames != null) {
      for (String s: childrenNames) {
        h = 37 * h + s.hashCode();
      }
    }
    // Array contents are hashed according to the runtime array class; any other children value,
    // such as a link's target node, adds nothing.
    if (children != null) {
      Class<?> c = children.getClass();
      if (c == Object[].class) {
        h = 37 * h + Arrays.hashCode((Object[])children);
      } else if (c == byte[].class) {
        h = 37 * h + Arrays.hashCode((byte[])children);
      } else if (c == String[].class) {
        h = 37 * h + Arrays.hashCode((String[])children);
      } else if (c == int[].class) {
        h = 37 * h + Arrays.hashCode((int[])children);
      } else if (c == long[].class) {
        h = 37 * h + Arrays.hashCode((long[])children);
      } else if (c == char[].class) {
        h = 37 * h + Arrays.hashCode((char[])children);
      } else if (c == boolean[].class) {
        h = 37 * h + Arrays.hashCode((boolean[])children);
      } else if (c == float[].class) {
        h = 37 * h + Arrays.hashCode((float[])children);
      } else if (c == double[].class) {
        h = 37 * h + Arrays.hashCode((double[])children);
      } else if (c == short[].class) {
        h = 37 * h + Arrays.hashCode((short[])children);
      }
    }
    return h;
  }
  

  /**
   * A plain node reports no change state; isNew and isRemoved likewise return false.
   */
  public boolean isChanged() {
    return false;
  }


  public boolean isNew() {
    return false;
  }
  

  public boolean isRemoved() {
    return false;
  }
  


  @Override
  public String toString() {
    // Only Object[] children are printed; primitive arrays and other values show as ?.
    if (children instanceof Object[]) {
      return key + " " + size + " " + type + " " + parentKey + " " + Arrays.toString(childrenNames) + " " + Arrays.toString((Object[])children);  
    } else {
      return key + " " + size + " " + type + " " + parentKey + " " + Arrays.toString(childrenNames) + " " + "?";
    }
    
  }

  /**
   * True if the given node is the parent this node was first recorded with
   */
  public final boolean isMainPathChildOf(DataNode parent) {
    return parent.key == parentKey;
  }

  /**
   * Index of this node among the parent's children, 0 if not found.
   * Does NOT take into account the object can be java.util.List and 0 is actually deleted element
   */
  public final int firstIndexInParent(final DataNode parent, final DataCacheReader cache) {
    // A null parent and non-Object[] children also give 0, so a result of 0 cannot tell the first
    // child apart from no match.
    if (parent == null) return 0;
    if (parent.children instanceof Object[]) {
      final Object[] children = (Object[]) parent.children;
      // The loop is bounded by getChildCount, so the trailing class reference is never compared.
      // Direct values and uncached entries are skipped, and matching is by key.
      for (int i = 0; i < parent.getChildCount(); i++) {
        final Object object = children[i];
        if (DataUtil.isDirectObject(object)) continue;
        final DataNode node = cache.get(object);
        if (node == null) {
          continue;
        }
        if (node.key == this.key) {
          return i;
        }
      }
    }
    return 0;
  }


  public final OGPath getShortestPathFromRoot(final DataCacheReader cache) {
    final OGPathBuilder path = new OGPathBuilder();
    DataNode node = this;
    DataNode parent = null;
    // Climbs through parentKey links and prepends the index and key at each step, so the finished
    // path reads from the root down. The climb stops at the root or when a parent is not in the
    // cache; in that case the last step is recorded with index 0.
    while (node != null && node != cache.getRoot()) {
      parent = cache.get(HashCode.valueOf(node.parentKey));
      path.prependIdxRef(node.firstIndexInParent(parent, cache), node.key);
      node = parent;
    }
    return path.make();
  }

  
  
  public final int key() {
    return this.key;
  }
  
  /**
   * Bucket chain link for LowMemoryOverheadHashMap; it is transient, so it is not serialized with
   * the node.
   */
  private transient DataNode next;
  
  public final DataNode next() {
    return this.next;
  }
  
  /**
   * Takes Object to satisfy the interface but casts the value to DataNode.
   */
  public final void setNext(Object next) {
    this.next = (DataNode) next;
  }

  /**
   * For link nodes
   * @return the linked node, or this node when it is not a link
   */
  public DataNode resolveLink() {
    // A link built by makeNullWithDiff has null children, so it resolves to null.
    return type == 8 ? (DataNode) children : this;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Type 6 nodes hash by text alone, so strings or primitives with the same text collide
    // whatever their keys. Other nodes hash by type and key, which matches equals.
    if (this.type == 6) {
      result = prime * result + desc.hashCode();
    } else {
      result = prime * result + type;
      result = prime * result + key;
    }
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    DataNode other = (DataNode) obj;
    // Two type 6 nodes are equal when their text matches. A type 6 node compared with a node of
    // another type falls through and differs on type.
    if (other.type == 6 && this.type == 6) {
      return this.desc.equals(other.desc);
    } else {
      if (this.key != other.key) return false;
      if (this.type != other.type) return false;
    }
    return true;
  }

}
