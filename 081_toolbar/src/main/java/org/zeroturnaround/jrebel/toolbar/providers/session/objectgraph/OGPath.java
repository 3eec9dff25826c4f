/*
 * A path through an object graph, held as an ordered array of Select steps and rendered as one
 * expand string. OGPathBuilder assembles the steps. SelectRef and SelectIdxRef each render one
 * step, and iteration runs over the stored array.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.objectgraph;

import java.util.Arrays;
import java.util.Iterator;

public class OGPath implements Iterable<Select> {
  public final Select selects[];

  /**
   * Stores the given array as it is, without copying it.
   */
  public OGPath(Select selects[]) {
    this.selects = selects;
  }

  /**
   * Joins the step strings with "//". For SelectIdxRef(2, 5) followed by SelectRef(7), the result
   * is "2/5///7".
   */
  public String toExpandString() {
    StringBuilder path = new StringBuilder();
    boolean first = true;
    for (Select s : this) {
      if (first) {
        first = false;
      } else {
        path.append("//");
      }
      path.append(s.toExpandString());
    }
    return path.toString();
  }

  public static class SelectRef implements Select {
    public final int key;

    public SelectRef(int key) {
      this.key = key;
    }

    public String toExpandString() {
      return "/" + key;
    }
  }

  public static class SelectIdxRef implements Select {
    public final int idx;
    public final int key;

    public SelectIdxRef(int idx, int key) {
      this.idx = idx;
      this.key = key;
    }

    public String toExpandString() {
      return idx + "/" + key;
    }
  }

  /**
   * A step that renders as an empty string.
   */
  public static final Select ROOT = new Select() {
    public String toExpandString() {
      return "";
    }
  };

  public Iterator<Select> iterator() {
    return Arrays.asList(selects).iterator();
  }
}
