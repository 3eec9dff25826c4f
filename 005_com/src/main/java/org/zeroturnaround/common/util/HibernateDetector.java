package org.zeroturnaround.common.util;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Notices when the computer was hibernated or put to sleep: a task on the shared scheduler runs
 * every few seconds, and where the wall clock has moved on much further than the delay between
 * runs, the machine was asleep in between. The licence status is then refreshed at once, since a
 * lease may have run out or the network changed meanwhile.
 */
public class HibernateDetector {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(HibernateDetector.class);

  private static final long CHECK_INTERVAL = TimeUnit.SECONDS.toMillis(10);
  private static final long MIN_HIBERNATION = TimeUnit.MINUTES.toMillis(1);

  private static final HibernateDetector instance = new HibernateDetector();

  private boolean started;

  private long last;

  public static HibernateDetector getInstance() {
    return instance;
  }

  /** Starts the detecting task on the shared scheduler, once. */
  public synchronized void start() {
    if (started)
      return;
    started = true;
    last = System.currentTimeMillis();
    SharedScheduler.getExecutor().scheduleWithFixedDelay(new Runnable() {
      public void run() {
        detect();
      }
    }, CHECK_INTERVAL, CHECK_INTERVAL, TimeUnit.MILLISECONDS);
  }

  private void detect() {
    long now = System.currentTimeMillis();
    if (now - last - CHECK_INTERVAL > MIN_HIBERNATION) {
      log.info("Resumed from hibernation of about {} s, refreshing the license status", (now - last) / 1000);
      if (Watcher.getInstance() != null)
        Watcher.wakeup();
    }
    last = now;
  }
}
