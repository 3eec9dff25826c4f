/*
 * Splits a node's children into pages of PAGE_SIZE and builds one summary row per page. Each row
 * is named by its index range and carries the summed size and diff of the page's main-path
 * children. For a BrowseDataNode with removed elements, a row for the removals is appended. Page
 * rows have ids "p/N", which the String overload parses back.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.browsing;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.jrebel.toolbar.providers.session.DataUtil;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.DataCacheReader;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.DataNode;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.DataNodes;

public class Paginator {

  public static final int PAGE_SIZE = 10;
  
  private final Object original;
  private final int page;
  
  public Paginator(Object original, int page) {
    this.original = original;
    this.page = page;
  }

  public Object getOriginal() {
    return original;
  }

  public int getPage() {
    return page;
  }
  
  public static List<TreeElement> handlePagination(final int max, final ObjectBrowser ob, final Object o) {
    List<TreeElement> result = new ArrayList<TreeElement>();
    // Makes ceil(max / 10) rows, so max 25 gives three pages, [0..9], [10..19] and [20..24]. max 0
    // gives no page rows.
    for (int i = 0; i * PAGE_SIZE < max; i++) {
      result.add(handlePaginationElement(i, max, ob, o));
    }
    
    if (ob instanceof BrowseDataNode) {
      DataNode node = (DataNode) o;
      if (node.hasRemovedElements(((BrowseDataNode) ob).getCache())) {
        // The removals node sits in children at index childCountWithoutRemovals, just after the
        // counted children.
        int childCountWithoutRemovals = node.getChildCountWithoutRemovals(((BrowseDataNode) ob).getCache());
        int end = childCountWithoutRemovals;
        DataNode removals = (DataNode) Array.get(node.children, end);
        TreeElement r = ((BrowseDataNode) ob).makeRemovedElements(childCountWithoutRemovals, removals);
        result.add(r);
      }
    }

    
    return result;
  }
  
  public static List<TreeElement> handlePaginationElement(final String key, final int max, final ObjectBrowser ob, final Object o) {
    List<TreeElement> result = new ArrayList<TreeElement>();
    
    // Parses ids of the form "p/3" to page 3. A non-numeric suffix throws NumberFormatException.
    int current = Integer.parseInt(key.substring(2));
    
    result.add(handlePaginationElement(current, max, ob, o));
    
    return result;
  }
  
  /**
   * Returns an empty array unless ob is a BrowseDataNode and o a DataNode. Direct objects are left
   * out, so a page can yield fewer than ten nodes.
   */
  private static DataNode[] getDataNodeChildren(final ObjectBrowser ob, final int current, final int max, final Object o) {
    ArrayList<DataNode> nodes = new ArrayList<DataNode>();
    if (ob instanceof BrowseDataNode && o instanceof DataNode) {
      final DataCacheReader cache = ((BrowseDataNode) ob).getCache();
      final DataNode node = (DataNode) o;
      
      int start = current * PAGE_SIZE;
      int end = Math.min((current + 1) * PAGE_SIZE, max);
      for (int i = start; i < end; i++) {
        final Object ckey = Array.get(node.children, i);
        DataNode c = getDataNode(ckey, cache);
        if (c != null) {
          nodes.add(c);
        }
      }
       
    }
    
    return nodes.toArray(new DataNode[nodes.size()]);
  }
  
  private static DataNode getDataNode(Object o, final DataCacheReader cache) {
    // The NULL sentinel node is returned as is, not looked up in the cache.
    if (o == DataNodes.NULL) {
      return (DataNode) o; // "NULL" DataNode
    } else if (DataUtil.isDirectObject(o)) {
      return null;
    } else {
      return cache.get(o);
    }
  }
  
  private static TreeElement handlePaginationElement(final int current, final int max,
      final ObjectBrowser ob, final Object o) {
    TreeElement r = new TreeElement();
    // For current 2 and max 25 the name is "[20..24]"; the upper bound is capped at max - 1.
    r.name = "[" + current * PAGE_SIZE + ".." + (Math.min((current + 1) * PAGE_SIZE - 1, max - 1)) + "]";
    r.value = "";
    r.id = "p/" + current;
    r.setSizeAndDiff(null);
    final DataNode node = (DataNode) o;
    int i = 0;
    for (DataNode child : getDataNodeChildren(ob, current, max, o)) {
      // Counts a child only if it is a main-path child and firstTime accepts it. Sentinel sizes
      // (Long.MAX_VALUE) and diffs (Long.MAX_VALUE-1) are left out of the sums.
      boolean mainPath = child.isMainPathChildOf(node) 
          && ((BrowseDataNode) ob).firstTime(node, current * PAGE_SIZE + i, child.key); 
      if (mainPath) {
        if (child.size != Long.MAX_VALUE) {
          r.size += child.size;
        }
        if (child.diff != Long.MAX_VALUE-1) {
          r.diff += child.diff;
        }
      }
      
      i++;
    }
    r.isDirect = false;
    r.order = current;
    return r;
  }
  
  public static boolean isPaginated(final DataNode node, final DataCacheReader cache) {
    DataNode node2 = node.resolveLink(); 
    // True when the resolved node has more than 10 countable elements. An unresolvable link gives
    // false.
    return (node2 == null) ? false : node2.getCountableElementCount(cache) > PAGE_SIZE;
  }
  
}
