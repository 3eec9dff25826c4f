/*
 * Takes size-annotated snapshots of a session's object graph and diffs each one against the
 * previous snapshot. takeSnapshot measures the graph under the given boundary with
 * ObjectSizeCalculator and builds a DataNode tree with SnapshotBuilder. It wraps that tree,
 * together with the collector's table, in an InMemoryDataNode and runs Differer against the last
 * completed snapshot's data. The result becomes the new last snapshot. Only that most recent
 * snapshot is kept, in a volatile field that getSnapshot reads.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session;

import java.io.IOException;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.toolbar.providers.session.objectsize.ObjectSizeCalculator;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.DataCacheReader;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.DataNode;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.Differer;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.InMemoryDataNode;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.SnapshotBuilder;
import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.SnapshotCollectorVisitor;

public class SnapshotManager {
  private static final Logger logger = LoggerFactory.getLogger("XRebel");

  private volatile ObjectGraphInfo lastCompleted;
  
  public ObjectGraphInfo getSnapshot() {
    return lastCompleted != null ? lastCompleted : null;
  }

  public ObjectGraphInfo takeSnapshot(SessionBoundary boundary, Map<String, Object> root) throws IllegalAccessException, IOException {
    logger.info("Taking session snapshot...");
    long tStart = System.currentTimeMillis();

    ObjectSizeCalculator sizeCache = ObjectSizeCalculator.get(boundary, new Object[]{root});
    long totalSize = sizeCache.getSizeSum();
    long totalDiff = 0;

    long tSize = System.currentTimeMillis();

    SnapshotCollectorVisitor collector = new SnapshotCollectorVisitor();
    SnapshotBuilder snapshotBuilder = new SnapshotBuilder(sizeCache, boundary, root);
    DataNode node = snapshotBuilder.getSnapshot(collector, root);
    DataCacheReader newCache = new InMemoryDataNode(node, collector.table);

    // The reported total is the sum over the root's children in the built tree, replacing the
    // calculator's sum.
    totalSize = ((InMemoryDataNode)newCache).getRootChildrenTotalSize();

    snapshotBuilder.visited.debugState(logger, "SnapshotBuilder");
    sizeCache.logState();
    sizeCache = null;
    long tSnap = System.currentTimeMillis();
    long tDiff = 0;


    // totalDiff is the change in that total since the last snapshot, e.g. 1500 now against 1200
    // before gives 300; the first snapshot reports 0.
    if (lastCompleted != null) {
      DataCacheReader oldCache = lastCompleted.getData();
      if (oldCache instanceof InMemoryDataNode) {
        totalDiff = totalSize - ((InMemoryDataNode)oldCache).getRootChildrenTotalSize();
      } else {
        // Diffing works only between InMemoryDataNode instances; any other stored data aborts with
        // this exception, leaving lastCompleted unchanged.
        throw new IllegalStateException("Unsupported snapshot for diff");
      }

      newCache = diffImpl(oldCache, newCache);

      tDiff = System.currentTimeMillis();
    } else {
      newCache = diffImpl(null, newCache);
    }

    long tTotal = System.currentTimeMillis();
    logger.info("Time spent calculating session size: " + (tSize - tStart) + " ms");
    logger.info("Time spent creating session snapshot: " + (tSnap - tSize) + " ms");
    // tDiff stays 0 when there was no earlier snapshot, so the diff timing is logged only after a
    // real diff.
    if (tDiff > 0) {
      logger.info("Time spent calculating session diff: " + (tDiff - tSnap) + " ms");
    }
    logger.info("Total time spent taking session snapshot: " + (tTotal - tStart) + " ms");
    lastCompleted = new ObjectGraphSnapshot(newCache, totalSize, totalDiff);
    return lastCompleted;
  }

  private DataCacheReader diffImpl(DataCacheReader oldCache, DataCacheReader newCache) {
    // The same newCache instance is returned; with no old cache its root is diffed against null.
    Differer diff = new Differer(oldCache, newCache);
    diff.makeDiff(oldCache != null ? oldCache.getRoot() : null, newCache.getRoot());
    return newCache;
  }
}
