package org.zeroturnaround.jrebel.client.startup;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.zeroturnaround.bundled.org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * The one background executor the IDE-side code shares for work that must not block the caller
 * (metrics, license look-ups, delayed checks). Its threads are daemons, so it never keeps the IDE's
 * JVM alive.
 */
public class SharedScheduler {
  private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2,
      new BasicThreadFactory.Builder().namingPattern("rebel-shared-scheduler-%d").daemon(true).build());

  public static ScheduledExecutorService getExecutor() {
    return executor;
  }
}
