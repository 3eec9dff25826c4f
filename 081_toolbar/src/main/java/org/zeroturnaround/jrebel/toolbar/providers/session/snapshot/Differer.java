/*
 * Compares two snapshot trees, read through two DataCacheReader instances, and writes a size delta
 * into each reached node of the new tree. makeDiff sets a node's diff, then visit descends into
 * its children: map and object children are paired by name, and array or collection children by
 * identity counts. Each pair recurses through makeDiff. New child slots are rewritten in place:
 * cache keys become resolved nodes, repeated or off-main-path occurrences become link nodes, and
 * leftover old children become one removal node.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.snapshot;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.jrebel.toolbar.providers.session.DataUtil;

public final class Differer {
  private final DataCacheReader oldCache;
  private final DataCacheReader newCache;
  /**
   * Marks nodes not yet diffed and fresh link nodes; makeDiff treats any other value as already
   * handled.
   */
  public static final long UNKNOWN_DIFF = Long.MAX_VALUE - 1;
  
  public Differer(DataCacheReader oldCache, DataCacheReader newCache) {
    this.oldCache = oldCache;
    this.newCache = newCache;
  }
  
  /**
   * Change of one node's own size, e.g. old 40 and new 56 give 16, while a missing old node gives
   * the full 56.
   */
  public static long getSizeDiffShallow(DataNode oldNode, DataNode newNode) {
    if (oldNode == null) return newNode.size;
    return newNode.size - oldNode.size;
  }
  
  /**
   * A missing new node counts as comparable, because its old value was removed; a missing or
   * dangling old node does not. Equal keys and quoted string primitives always match. Other nodes
   * match when their types agree and, if both carry a class reference, those point to the same
   * class key.
   */
  public boolean canCompare(DataNode oldNode, DataNode newNode) {
    if (oldNode == null) return false;
    if (newNode == null) return true;
    oldNode = oldNode.resolveLink();
    if (oldNode == null) {
      return false;
    }
    if (oldNode.type == NodeType.REMOVAL) {
      throw new IllegalStateException("Removal nodes should not be considered by differer");
    }
    if (oldNode.key == newNode.key) //same pointer
      return true;
    if (newNode.type == oldNode.type) {
      // string primitives are always comparable
      if (newNode.type == NodeType.PRIMITIVE) {
        if (newNode.desc.startsWith("\"")) {
          return true;
        }
      }
      return !newNode.hasClassRef() || !oldNode.hasClassRef() || newNode.getClassNode(newCache).key == oldNode.getClassNode(oldCache).key;
    }
    return false;
  }
  
  public boolean makeDiff(DataNode oldNode, DataNode newNode) {
    return makeDiff(oldNode, newNode, null, null, -1, false);
  }
  
  /**
   * idxInNew is newNode's slot in newParent.children, or -1 at the root. Returns whether the pair
   * was comparable, which tells visitMapOrObject that the old child is accounted for.
   */
  private boolean makeDiff(DataNode oldNode, DataNode newNode, DataNode oldParent, DataNode newParent, int idxInNew, boolean collOrArray) {
    // Taken before newNode is replaced below, so a vanished child still counts as comparable.
    boolean canCompare = canCompare(oldNode, newNode);
    // A child that existed but is gone gets a placeholder with minus its old size, e.g. an old
    // 24-byte child gives -24.
    if (newNode == null && oldNode != null && idxInNew > -1) {
      newNode = DataNodes.makeNullWithDiff(-oldNode.size);
      Array.set(newParent.children, idxInNew, newNode);
    }
    if (newNode == null || newNode.type == NodeType.LINK_WITH_DIFF) return canCompare;
    
    // An occurrence is a link when the node's main path runs through another parent, or when it
    // already appeared at a smaller index here.
    boolean isLink = newParent != null && !newNode.isMainPathChildOf(newParent);
    if (!isLink && idxInNew > -1 && newParent != null) {
      isLink = idxInNew > newNode.firstIndexInParent(newParent, newCache);
    }
    DataNode linkNode = null;
    if (isLink && idxInNew > -1) {
      linkNode = DataNodes.makeLinkWithDiff(newNode, UNKNOWN_DIFF);
      Array.set(newParent.children, idxInNew, linkNode);
    }
    boolean wasLink = oldNode != null && oldNode.type == NodeType.LINK_WITH_DIFF;
    // The node was here before but now lives elsewhere, so the link books its old size as removed
    // and the children are visited as new.
    if (canCompare && oldParent != null && newParent != null && linkNode != null && !wasLink && !collOrArray) {
      linkNode.diff = -oldNode.size;
      visit(newNode, null, false);
      return true;
    }
    
    // The node was already diffed through another path; stopping here avoids double counting and
    // endless cycles.
    if (newNode.diff != UNKNOWN_DIFF) return canCompare;
    
    // This spot held only a link before and now holds the main occurrence, so the whole size
    // counts as added while the children are still compared.
    if (canCompare && oldParent != null && newParent != null && wasLink && !isLink) {
      newNode.diff = newNode.size;
      if (oldNode != null && oldNode.type == NodeType.LINK_WITH_DIFF) oldNode = (DataNode) oldNode.children;
      visit(newNode, oldNode, true);
      return true;
    }
    
    // A link keeps its target in children, so the comparison uses that target.
    if (oldNode != null && oldNode.type == NodeType.LINK_WITH_DIFF) oldNode = (DataNode) oldNode.children;
    
    if (canCompare) {
      newNode.diff = getSizeDiffShallow(oldNode, newNode);
    } else {
      newNode.diff = newNode.size;
    }
    visit(newNode, oldNode, canCompare);
    return canCompare;
  }
  
  /**
   * After the children, the last slot, which holds the class reference key, is swapped for the
   * resolved class node; removal nodes are inserted before that slot.
   */
  private void visit(DataNode newNode, DataNode oldNode, boolean compare) {
    if (!compare) {
      visitChildrenNew(newNode);
    } else {
      if (newNode.type == NodeType.ARRAY || newNode.type == NodeType.COLLECTION) {
        visitArrayOrCollection(oldNode, newNode);
      } else {
        // compare only maps, object classes
        visitMapOrObject(oldNode, newNode);
      }
    }
    boolean hasClassRef = newNode.hasClassRef();
    if (hasClassRef) {
      Object[] children = (Object[]) newNode.children;
      children[children.length -1] = newCache.get(children[children.length - 1]);
    }
  }
  
  /**
   * Inline direct values of the old node are not tracked, so they never count as removed. Old
   * entries that makeDiff reports as comparable are struck from missing.
   */
  private void visitMapOrObject(DataNode oldNode, DataNode newNode) {
    Object[] oldChildren = (Object[]) oldNode.children;
    Object[] newChildren = (Object[]) newNode.children;
    final int oldLen = oldNode.getChildCountWithoutRemovals(oldCache);
    final int newLen = newNode.getChildCountWithoutRemovals(newCache);
    
    Map<String, Object> missing = new HashMap<String, Object>();
    for (int i = 0; i < oldLen; i++) {
      String name = oldNode.childrenNames[i];
      Object o = oldChildren[i];
      if (DataUtil.isDirectObject(o)) {
        continue;
      }
      missing.put(name, o);
    }
    for (int i = 0; i < newLen; i++) {
      String name = newNode.childrenNames[i];
      Object n = newChildren[i];
      DataNode newC = getDataNode(n, newCache);
      DataNode oldC = getDataNode(missing.get(name), oldCache);
      if (newC != null) {
        Array.set(newNode.children, i, newC);
      }
      if (makeDiff(oldC, newC, oldNode, newNode, i, false)) {
        missing.remove(name);
      }
    }
    addRemovedElementsMap(newNode, missing);
  }
  
  /**
   * Pairs elements regardless of position by counting each resolved old element. Example: old [A,
   * A, B] and new [A] leave A:1 and B:1, with A retained, so the removal node counts 2 but sizes
   * only B.
   */
  private void visitArrayOrCollection(DataNode oldNode, DataNode newNode) {
    final int oldLen = oldNode.getChildCountWithoutRemovals(oldCache);
    final int newLen = newNode.getChildCountWithoutRemovals(newCache);
    
    Map<Object, Integer> missing = new HashMap<Object, Integer>();
    Set<Object> retained = new HashSet<Object>();
    for (int i = 0; i < oldLen; i++) {
      Object o = Array.get(oldNode.children, i);
      DataNode oldC = getDataNode(o, oldCache);
      if (oldC != null) oldC = oldC.resolveLink();
      Integer c = missing.get(oldC);
      if (c == null) c = 0;
      missing.put(oldC, c + 1);
    }
    for (int i = 0; i < newLen; i++) {
      Object n = Array.get(newNode.children, i);
      DataNode newC = getDataNode(n, newCache);
      if (newC != null) {
        newC = newC.resolveLink();
        Array.set(newNode.children, i, newC);
      }
      Integer c = missing.get(newC);
      if (c != null) {
        c--;
        if (c == 0) { 
          missing.remove(newC);
          retained.remove(newC);
        } else{
          missing.put(newC, c);
          retained.add(newC);
        }
        if (newC != null) {
          // The same key looked up in the old cache gives this element's old version.
          DataNode oldC = getDataNode(n, oldCache);
          if (oldC != null) oldC = oldC.resolveLink();
          makeDiff(oldC, newC, oldNode, newNode, i, true);
        }
      } else if (newC != null) {
        // The element is absent from the old children, so makeDiff counts it as added.
        makeDiff(null, newC, oldNode, newNode, i, true);
      }
    }
    addRemovedElements(newNode, missing, retained);
  }
  
  /**
   * Sizes of retained elements are left out because that instance still lives in the new tree.
   */
  private void addRemovedElements(DataNode newNode, Map<Object, Integer> analyze, Set<Object> retained) {
    if (!analyze.isEmpty() && newNode.children instanceof Object[]) {
      int newLen = newNode.getChildCount();
      int removedCount = 0;
      long removedSize = 0;
      for (Map.Entry<Object, Integer> removed : analyze.entrySet()) {
        Object o = removed.getKey();
        removedCount += removed.getValue();
        if (!retained.contains(o)) {
          DataNode oldC = getDataNode(o, oldCache);
          if (oldC != null) {
            removedSize += oldC.size;
          }
        }        
      }

      //invariant, always remove last
      Object[] c1 = (Object[]) newNode.children;
      // The removal node takes slot newLen and the final slot moves one step right, which keeps
      // the class reference last.
      Object[] c2 = new Object[c1.length + 1];
      System.arraycopy(c1, 0, c2, 0, newLen);
      DataNode removedElements = DataNodes.makeRemovedElements(newNode.key, removedCount, removedSize);
      c2[newLen] = removedElements;
      if (newLen < c1.length) {
        c2[newLen + 1] = c1[c1.length-1];
      }
      newNode.children = c2;
      if (newNode.childrenNames != null) {
        String[] n2 = new String[newNode.childrenNames.length + 1];
        System.arraycopy(newNode.childrenNames, 0, n2, 0, n2.length-1);
        n2[n2.length - 1] = removedElements.desc;
        newNode.childrenNames = n2;
      }
    }
  }

  /**
   * Each leftover name counts once, and entries that no longer resolve in the old cache are
   * dropped; with none left, nothing is appended.
   */
  private void addRemovedElementsMap(DataNode newNode, Map<String, Object> missing) {
    if (!missing.isEmpty() && newNode.children instanceof Object[]) {
      int newLen = newNode.getChildCount();
      int removedCount = 0;
      long removedSize = 0;
      for (Map.Entry<String, Object> removed : missing.entrySet()) {
        Object o = removed.getValue();
        DataNode oldC = getDataNode(o, oldCache);
        if (oldC != null) {
          removedCount++;
          removedSize += oldC.size;
        }
      }
      if (removedCount == 0) return;
      //invariant, always remove last
      Object[] c1 = (Object[]) newNode.children;
      Object[] c2 = new Object[c1.length + 1];
      System.arraycopy(c1, 0, c2, 0, newLen);
      DataNode removedElements = DataNodes.makeRemovedElements(newNode.key, removedCount, removedSize);
      c2[newLen] = removedElements;
      if (newLen < c1.length) {
        c2[newLen + 1] = c1[c1.length-1];
      }
      newNode.children = c2;
      if (newNode.childrenNames != null) {
        String[] n2 = new String[newNode.childrenNames.length + 1];
        System.arraycopy(newNode.childrenNames, 0, n2, 0, n2.length-1);
        n2[n2.length - 1] = removedElements.desc;
        newNode.childrenNames = n2;
      }
    }
  }
  
  /**
   * Each resolved child is stored back and diffed without an old node, so its diff is its full
   * size.
   */
  private void visitChildrenNew(DataNode newNode) {
    int childCount = newNode.getChildCount();
    for (int i = 0; i < childCount; i++) {
      DataNode child = getDataNode(Array.get(newNode.children, i), newCache);
      if (child != null) {
        Array.set(newNode.children, i, child);
        makeDiff(null, child, null, newNode, i, false);
      }
    }
  }
  
  /**
   * The NULL sentinel passes through, inline direct values give null, and anything else is looked
   * up in the given cache.
   */
  private DataNode getDataNode(Object o , DataCacheReader cache) {
    if (o == DataNodes.NULL) return (DataNode) o;
    if (DataUtil.isDirectObject(o)) {
      return null;
    } else {
      return cache.get(o);
    }
  }
}
