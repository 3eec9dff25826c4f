/*
 * Takes a snapshot of a root map with a single-pass graph walk and keeps the most recent result,
 * so later browsing requests can read it.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.singlepass;

import java.io.IOException;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.toolbar.og.GraphBoundary;
import org.zeroturnaround.jrebel.toolbar.og.flat.SinglePass;

public class NewSnapshotManager {
  private static final Logger logger = LoggerFactory.getLogger("XRebel");
  /**
   * Volatile so that request threads calling getSnapshot see the latest completed snapshot.
   */
  private volatile NewOG lastCompleted;

  public NewSnapshotManager() {
  }

  public NewOG getSnapshot() {
    return lastCompleted != null ? lastCompleted: null;
  }
  
  public NewOG takeSnapshot(GraphBoundary boundary, Map<String, Object> root) throws IllegalAccessException, IOException {
    logger.info("Taking session snapshot...");
    long tStart = System.currentTimeMillis();
    SinglePass pass = new SinglePass(boundary);
    // The previous snapshot's stack, or null on the first call, is handed to the new graph along
    // with the fresh pass result.
    lastCompleted = new NewOG(lastCompleted != null ? lastCompleted.newStack : null, pass.takeSnapshot(root));
    long tSize = System.currentTimeMillis();
    logger.info("Time spent calculating session size: " + (tSize - tStart) + " ms");
    return lastCompleted;
  }
}
