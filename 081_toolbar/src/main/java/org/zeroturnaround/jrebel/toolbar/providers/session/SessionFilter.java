/*
 * Searches a DataNode graph breadth-first for child names containing the filter text, with the
 * ObjectBrowser doing the per-node work. The constructor queues the root and walks the array named
 * stack in FIFO order, and for each node the browser calls match, addResult and putStack back on
 * this object. Each Entry remembers which entry was being processed when it was queued. addResult
 * climbs those parent indices to the root and asks the browser for each edge's key, producing one
 * root-to-match path per hit.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.toolbar.providers.session.browsing.ObjectBrowser;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.DataNode;

public class SessionFilter {
  protected static final Logger logger = LoggerFactory.getLogger("XRebel");
  private final String filter;
  private final List<String[]> results = new ArrayList<String[]>();
  private final ObjectBrowser browser;
  private int index = -1;

  public SessionFilter(ObjectBrowser browser, DataNode root, String filter) {
    this.filter = filter;
    this.browser = browser;
    long start = System.currentTimeMillis();
    // index is still -1 here, so the root's Entry gets parentIndex -1, which ends the climb in
    // addResult.
    putStack(root);
    index = 0;
    // putStack may append while this loop runs, so stackIndex is re-read on every pass.
    while (index <= stackIndex) {
      Object o = stack[index].ref;
      browser.filter(this, o);
      index++;
    }
    logger.trace("Search done for " + filter + " with " + results.size() + " & " + stackIndex + " spent: " + (System.currentTimeMillis() - start));
  }

  public List<String[]> getResults() {
    return results;
  }

  public void addResult(String keys) {
    List<String> keyList = new ArrayList<String>();

    // Regular Path fragment
    String[] leafKeys = keys.split("//");
    for (String key : leafKeys) {
      if (key.length() > 0) keyList.add(key);
    }

    // Example: for a hit "3/17" under node A, where A was reached from the root through "0/5", the
    // stored result is ["0/5", "3/17"].
    for (int i = index; i >= 0;) {
      Entry e = stack[i];
      i = e.parentIndex;
      if (i >= 0) {
        Entry p = stack[i];
        String[] ks = browser.findFirstKey(p.ref, e.ref).split("//");
        for (int j = ks.length - 1; j >= 0; j--) {
          keyList.add(0, ks[j]);
        }
      }
    }
    String[] keyArray = new String[keyList.size()];
    keyList.toArray(keyArray);
    results.add(keyArray);
  }

  public boolean match(Object key) {
    // Only the key is lower-cased; the filter is compared exactly as it was passed in.
    return key != null && key instanceof String && ((String)key).toLowerCase().indexOf(filter) != -1;
  }

  public void putStack(DataNode key) {
    if (key == null) return;
    if (visited.check(key)) return;

    Entry e = new Entry(index, key);
    stackIndex++;
    if (stackIndex >= stack.length) {
      Entry[] newStack = new Entry[stack.length * 2];
      System.arraycopy(stack, 0, newStack, 0, stack.length);
      stack = newStack;
    }
    stack[stackIndex] = e;
  }
  Entry[] stack = new Entry[2048];
  private int stackIndex = -1;
  private final UniqueChecker visited = new UniqueChecker();

  private class Entry {
    final DataNode ref;
    final int parentIndex;

    Entry(int parentIndex, DataNode ref) {
      this.parentIndex = parentIndex;
      this.ref = ref;
    }
  }
}
