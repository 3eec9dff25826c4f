package org.zeroturnaround.jrebel.toolbar.providers.session;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.jrebel.toolbar.UniqueCheker;

/**
 * The visited check of the session snapshots: {@link UniqueCheker}'s identity table, which can
 * log its state.
 */
public class UniqueChecker extends UniqueCheker {

  public UniqueChecker() {
  }

  /** The table starts at its default size whatever the hint and grows as needed. */
  public UniqueChecker(int initialCapacity) {
  }

  public void debugState(Logger logger, String owner) {
    logger.debug("{}: {} objects visited, {} visited again", owner, size(), dup());
  }
}
