package org.zeroturnaround.common.util;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Notices when the computer was hibernated or put to sleep: a daemon thread wakes every few seconds,
 * and where the wall clock has moved on much further than the thread slept, the machine was asleep
 * in between. The licence status is then refreshed at once, since a lease may have run out or the
 * network changed meanwhile.
 */
public class HibernateDetector {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(HibernateDetector.class);

  private static final long CHECK_INTERVAL = TimeUnit.SECONDS.toMillis(10);
  private static final long MIN_HIBERNATION = TimeUnit.MINUTES.toMillis(1);

  private static final HibernateDetector instance = new HibernateDetector();

  private Thread thread;

  public static HibernateDetector getInstance() {
    return instance;
  }

  /** Starts the detecting thread, once. */
  public synchronized void start() {
    if (thread != null)
      return;
    thread = new Thread(new Runnable() {
      public void run() {
        detect();
      }
    }, "rebel-hibernate-detector");
    thread.setDaemon(true);
    thread.start();
  }

  private void detect() {
    long last = System.currentTimeMillis();
    while (true) {
      try {
        Thread.sleep(CHECK_INTERVAL);
      }
      catch (InterruptedException e) {
        return;
      }
      long now = System.currentTimeMillis();
      if (now - last - CHECK_INTERVAL > MIN_HIBERNATION) {
        log.info("Resumed from hibernation of about {} s, refreshing the license status", (now - last) / 1000);
        if (Watcher.getInstance() != null)
          Watcher.wakeup();
      }
      last = now;
    }
  }
}
