package org.zeroturnaround.jrebel.client.startup;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one background executor the IDE-side code shares for work that must not block the caller
 * (metrics, license look-ups, delayed checks). Its threads are daemons, so it never keeps the IDE's
 * JVM alive.
 */
public class SharedScheduler {
  private static final AtomicInteger count = new AtomicInteger();

  private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, "rebel-shared-scheduler-" + count.incrementAndGet());
      t.setDaemon(true);
      return t;
    }
  });

  public static ScheduledExecutorService getExecutor() {
    return executor;
  }
}
