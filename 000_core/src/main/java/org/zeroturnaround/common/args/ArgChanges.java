package org.zeroturnaround.common.args;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Arguments to add to a launch and arguments to take out of it. Applied to a command line (see
 * {@link org.zeroturnaround.common.args.store.StringListArgStore}) the removals go first, then each
 * addition replaces the arguments it matches, so an addition survives a removal of its kind.
 */
public class ArgChanges {

  private final List<Arg> additions = new ArrayList<Arg>();
  private final List<Arg> removals = new ArrayList<Arg>();

  public ArgChanges add(Arg arg) {
    additions.add(arg);
    return this;
  }

  public ArgChanges remove(Arg arg) {
    removals.add(arg);
    return this;
  }

  public ArgChanges merge(ArgChanges other) {
    additions.addAll(other.additions);
    removals.addAll(other.removals);
    return this;
  }

  public boolean hasAdditions() {
    return !additions.isEmpty();
  }

  public List<Arg> getAdditions() {
    return Collections.unmodifiableList(additions);
  }

  public List<Arg> getRemovals() {
    return Collections.unmodifiableList(removals);
  }

  @Override
  public String toString() {
    return "ArgChanges[add=" + additions + ", remove=" + removals + "]";
  }
}
