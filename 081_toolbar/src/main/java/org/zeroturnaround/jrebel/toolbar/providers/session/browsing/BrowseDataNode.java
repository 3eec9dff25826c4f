/*
 * Lets the session browser navigate a snapshot held in a DataCacheReader. A node's children may be
 * inline DataNodes, direct values, HashCode references or other keys resolved through the cache.
 * getChildren and makeTreeElement turn those children into TreeElement rows with ids of the form
 * "index/key", and getChild parses that form to step into a child. filter and findFirstKey serve
 * SessionFilter's search and its path rebuilding. New, removed and changed children are flagged
 * from each node's diff state, and a node's removed children appear as one extra row after the
 * live ones.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.browsing;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.toolbar.providers.session.DataUtil;
import org.zeroturnaround.jrebel.toolbar.providers.session.SessionFilter;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.DataCacheReader;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.DataNode;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.HashCode;

public class BrowseDataNode implements ObjectBrowser {
  protected static final Logger logger = LoggerFactory.getLogger("XRebel");
  private final DataCacheReader cache;

  public BrowseDataNode(DataCacheReader cache) {
    this.cache = cache;
  }

  public Object getChild(Object o, String select) {
    DataNode node = (DataNode) o;
    // Without child names and when type is not 4, the child is looked up by the part after the
    // slash, e.g. "2/345" reads HashCode 345 from the cache. Otherwise the part before the slash
    // indexes children, e.g. children[2], and a direct value there yields null.
    if (node.childrenNames == null && node.type != 4) {
      // is it hashset?
      return cache.get(HashCode.valueOf(Integer.parseInt(select.split("/")[1])));
    }
    int start = Integer.parseInt(select.split("/")[0]);
    Object[] children = (Object[])node.children;
    Object key = children[start];
    if (DataUtil.isDirectObject(key)) return null;
    return cache.get(key);
  }

  public List<TreeElement> getChildren(Object o, int fromElement, int paginationLenth, String select) {
    List<TreeElement> result = new ArrayList<TreeElement>();
    DataNode node = (DataNode)o;
    int start = 0;
    int childCountWithoutRemovals = node.getChildCountWithoutRemovals(cache);
    int end = childCountWithoutRemovals;
    DataNode removals = null;

    // A select returns only the row at that index, fromElement pages the rows, and only a full
    // listing adds the removed-elements row.
    if (select != null) {
      start = Integer.parseInt(select.split("/")[0]);
      if (start < end)  end = start + 1;
    } else if (fromElement != -1) {
      // Example: fromElement 2 with 50 per page and 120 live children gives start 100 and end 120;
      // a start at or past the end yields no rows.
      start = fromElement * paginationLenth;
      if (start < end) {
        end = Math.min(start + paginationLenth, end);
      }
    } else {
      if (node.hasRemovedElements(cache)) {
       // The removals node sits in children just past the live ones, at index
       // childCountWithoutRemovals.
       removals = (DataNode)Array.get(node.children, end);
      }
    }

    // A negative index from select or fromElement gives an empty list here rather than reaching
    // Array.get.
    if (start < 0) return result;

    for(int i = start; i < end; i++) {
      result.add(makeTreeElement(node, i));
    }
    if (removals != null) {
      result.add(makeRemovedElements(childCountWithoutRemovals, removals));
    }

    return result;
  }

  /** Change state, for inline DataNode children and for cache-resolved ones alike. */
  private void setChangeType(TreeElement r, DataNode childX) {
    if (childX.isNew()) {
      r.type = 1;
    } else if (childX.isRemoved()) {
      r.type = 2;
    } else if (childX.isChanged()) {
      r.type = 3;
    }
  }

  private void setElementType(TreeElement r, DataNode childX) {
    // Types 2, 3 and 4 show as lists, and type 6 shows as a string when its description starts
    // with a quote; anything else is a branch unless r.isDirect is already true, so callers set
    // isDirect first.
    if (childX.type == 3 || childX.type == 4 || childX.type == 2) {
      r.elementType = "list";
    } else if (childX.type == 6 && childX.desc.startsWith("\"")) {
      r.elementType = "string";
    } else {
      r.elementType = r.isDirect ? null : "branch";
    }
  }

  public void filter(SessionFilter filterer, Object o) {
    DataNode node = (DataNode)o;
    // Named Object[] children are matched by name, and those resolved through the cache are
    // queued. Unnamed Object[] children are only queued, and names over any other children layout
    // are only matched.
    if (node.children instanceof Object[]) {
    	Object[] children = (Object[])node.children;
    	if (node.childrenNames != null) {
    		for (int i = 0; i < node.getChildCount(); i++) {
    			Object child = children[i];
    			DataNode n = child == null || DataUtil.isDirect(child.getClass()) ? null : cache.get(child);
    			if (filterer.match(node.childrenNames[i])) {
    				// The fragment uses the resolved node's key when there is one and the name
    				// otherwise, e.g. "4/userName".
    				filterer.addResult(i + "/" + (n != null ? n.key : node.childrenNames[i]));
    			}
    			filterer.putStack(n);
    		}
    	} else {
    		for (int i = 0; i < node.getChildCount(); i++) {
    			Object child = children[i];
    			if (child == null || DataUtil.isDirect(child.getClass())) continue;
    			filterer.putStack(cache.get(child));
    		}
    	}
    } else if (node.childrenNames != null) {
      for (int i = 0; i < node.getChildCount(); i++) {
        if (filterer.match(node.childrenNames[i])) {
          filterer.addResult(i + "/" + node.childrenNames[i]);
        }
      }
    }
  }

  /**
   * Gives the "index/key" fragment for the first slot holding child, either as the same DataNode
   * or as a HashCode whose value equals the child's key; SessionFilter.addResult joins these
   * fragments into paths. Returns null, after logging both nodes, when no slot matches.
   */
  public String findFirstKey(Object o, Object child) {
    DataNode node = (DataNode)o;
    DataNode childNode = (DataNode)child;
    Object[] children = (Object[])node.children;
    for (int i = 0; i < node.getChildCount(); i++) {
      if (children[i] == child) return i + "/" + childNode.key;
      if (children[i] instanceof HashCode && childNode.key == ((HashCode)children[i]).value) return i + "/" + childNode.key;
    }

    logger.info("Problem with node: {}", node);
    logger.info("Child not found  : {}", child);
    return null;
  }

  public int getCountableElementCount(Object o) {
    return ((DataNode)o).getCountableElementCount(cache);
  }
  
  /**
   * Returns false if ref already appears before position key, as a DataNode key or a HashCode
   * value; null and direct children are skipped.
   */
  boolean firstTime(DataNode node, int key, int ref) {
    Object[] keys = (Object[])node.children;
    for (int i = 0; i < key; i++) {
      Object child = keys[i];
      if (child instanceof DataNode) {
        if (((DataNode)child).key == ref) return false;
      } else {
        if (child != null && (!DataUtil.isDirectObject(child))) {
          int idx = ((HashCode)child).value;
          if (idx == ref) return false;
        }
      }
    }
    return true;
  }
  
  public DataCacheReader getCache() {
    return cache;
  }

  public TreeElement makeTreeElement(DataNode parent, int childIndex) { 
    TreeElement r = new TreeElement();
    boolean isRoot = cache.getRoot() == parent;
    if (parent.isObject() || isRoot || parent.hasPrefilledNames()) { // "Value[]"[], "Iterator"[], "Timer"[], "Object"[] ->
      r.name = parent.childrenNames[childIndex];
    } else {
      // Unnamed children use their index as both name and order.
      if (parent.childrenNames != null) {
        r.name = parent.childrenNames[childIndex];
      } else {
        r.name = String.valueOf(childIndex);
        r.order = childIndex;
      }
    }

    Object child = Array.get(parent.children, childIndex);

    // A bare HashCode is shown as N/A rather than resolved; null and direct values become plain
    // value rows.
    if (child instanceof HashCode) {
      return makeNA(r, childIndex);
    }
    if (child == null || DataUtil.isDirectObject(child)) {
      return makeDirect(r, childIndex, child);
    }
    if (child instanceof DataNode) {
      DataNode childX = (DataNode) child;
      // Type 8 marks a child off the main path: it is not expandable here and instead carries the
      // expand string of its shortest path from the root.
      boolean mainPath = childX.type != 8;
      
      // Size and diff come from the node before resolveLink; the id, text and change state come
      // from the resolved node.
      r.setSizeAndDiff(childX);
      
      childX = childX.resolveLink();
      if (childX == null) { // suspicious
        return makeDirect(r, childIndex, null);         
      }
      
      r.id = childIndex + "/" + childX.key;
      r.value = childX.desc(cache);
      r.tooltip = childX.fullDesc(cache);
      r.onMainPath = mainPath;
      if (!mainPath) {
        r.mainPath = childX.getShortestPathFromRoot(cache).toExpandString();
      }
      r.isDirect = !mainPath || childX.getChildCount() == 0;

      setChangeType(r, childX);
      setElementType(r, childX);
    } else {
      // Any other key is resolved through the cache, and a miss is shown as a direct value of the
      // raw key.
      DataNode childX = cache.get(child);
      if (childX == null) {
        return makeDirect(r, childIndex, child);
      }
      
      boolean mainPath = childX.type != 8;
      
      r.setSizeAndDiff(childX);
      
      childX = childX.resolveLink();
      if (childX == null) { // suspicious
        return makeDirect(r, childIndex, null);     
      }
      r.id = childIndex + "/" + childX.key;
      r.value = childX.desc(cache);
      r.tooltip = childX.fullDesc(cache);
      r.onMainPath = mainPath;
      if (!mainPath) {
        r.mainPath = childX.getShortestPathFromRoot(cache).toExpandString();
      }
      r.isDirect = !mainPath || childX.getChildCount() == 0;
      setChangeType(r, childX);
      setElementType(r, childX);
    }
    return r;
  }
  
  private TreeElement makeNA(TreeElement r, int childIndex) {
    r.value = "N/A";
    r.tooltip = "Object not considered part of current session";
    r.id = Integer.toString(childIndex);
    return r;
  }

  /**
   * Direct and N/A rows get an id made of the index alone, with no key part.
   */
  private TreeElement makeDirect(TreeElement r, int childIndex, Object child) {
    r.value = DataUtil.toValue(child);
    r.id = Integer.toString(childIndex);
    if (child instanceof String) r.elementType = "string";
    return r;
  }
  
  /**
   * Builds the extra row for removed children: its id and order use end, the live-child count,
   * which is also the index getChildren read it from, and type 2 marks it removed as in
   * setChangeType.
   */
  public TreeElement makeRemovedElements(int end, DataNode removals) {
    TreeElement r = new TreeElement();
    r.id = end + "/" + removals.key;
    r.type = 2;
    r.name = removals.desc;
    r.value = removals.desc;
    r.size = removals.size;
    r.diff = removals.diff;
    r.onMainPath = true;
    r.isDirect = true;
    r.order = end;
    return r;
  }
}
