package org.zeroturnaround.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zeroturnaround.bundled.org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * Executors for the IDE-side background work, with named daemon threads, so they never keep the
 * IDE's JVM alive.
 */
public class ExecutorUtil {

  /**
   * One worker thread that runs the tasks in the order given; its threads are named by the pattern
   * (e.g. "rebel-worker-%d").
   */
  public static ExecutorService newSingleThreadExecutor(String namingPattern) {
    return Executors.newSingleThreadExecutor(new BasicThreadFactory.Builder().namingPattern(namingPattern).daemon(true).build());
  }
}
