/*
 * Orders TreeElement rows by ascending depth, shallower rows first.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.browsing;

import java.util.Comparator;

public class TreeElementComparator implements Comparator<TreeElement> {
  public int compare(TreeElement o1, TreeElement o2) {
    return o1.depth - o2.depth;
  }
}
