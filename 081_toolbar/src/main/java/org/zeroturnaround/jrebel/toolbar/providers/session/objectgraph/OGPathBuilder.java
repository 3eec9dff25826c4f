/*
 * Collects path steps by inserting each one at the front of a list, so the step added last comes
 * first. make copies the current list into a new OGPath.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.objectgraph;

import java.util.ArrayList;
import java.util.List;

public class OGPathBuilder {
  private final List<Select> path = new ArrayList<Select>();

  public void prependRef(int key) {
    path.add(0, new OGPath.SelectRef(key));
  }

  public void prependIdxRef(int idx, int key) {
    path.add(0, new OGPath.SelectIdxRef(idx, key));
  }

  public OGPath make() {
    return new OGPath(path.toArray(new Select[path.size()]));
  }
}
