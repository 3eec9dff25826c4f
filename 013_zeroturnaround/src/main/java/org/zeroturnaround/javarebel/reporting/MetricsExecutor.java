/*
 * Tasks handed to add are appended to a FIFO list guarded by the executor's own monitor. The
 * worker thread created by start waits on that monitor, removes the head and runs it. start and
 * stop each flip the run flag with a compare-and-set, so a second start, or a stop before start,
 * only logs a warning. The worker holds off for 20 seconds before taking anything, so tasks added
 * early simply accumulate.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single background daemon thread that runs queued metrics tasks in order.
 */
public class MetricsExecutor implements Runnable {

  private static final Logger log = LoggerFactory.getLogger("Metrics");
  private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
  private final AtomicBoolean run = new AtomicBoolean();
  private volatile Thread active;

  public void start() {
    if (run.compareAndSet(false, true)) {
      active = new Thread(this);
      active.setName("rebel-messaging-executor-" + active.getId());
      active.setDaemon(true);
      active.start();
    } else {
      log.warn("Invalid state, this executor is already running!", new RuntimeException());
    }
  }

  @Override
  public void run() {
    // wait a while before processing any queued tasks
    try {
      Thread.sleep(20000);
    } catch (InterruptedException e) {
      // Restoring the flag lets the interrupted check in the loop end the worker at once when stop
      // was called during the initial wait.
      Thread.currentThread().interrupt();
    }
    while (run.get()) {
      try {
        // Needed when the queue is not empty: wait is then skipped, so an interrupt set earlier
        // would otherwise go unnoticed and further tasks would run.
        if (Thread.interrupted()) {
          throw new InterruptedException();
        }
        Runnable task;
        synchronized (this) {
          while (queue.isEmpty()) {
            wait();
          }
          task = queue.removeFirst();
        }
        try {
          task.run();
        } catch (Exception ex) {
          log.error("Exception executing metrics task", ex);
        }
      } catch (InterruptedException ex) {
        run.set(false);
        log.info("Metrics thread interrupted. breaking out of loop.");
      }
    }
  }

  public void stop() {
    if (run.compareAndSet(true, false)) {
      active.interrupt();
    } else {
      log.warn("Invalid state, this executor was not running!", new RuntimeException());
    }
  }

  /**
   * Runs the task no sooner than delayMillis after this call.
   */
  public void add(final Runnable runnable, int delayMillis) {
    // The deadline is fixed at add time, but the wrapper sleeps on the single worker thread, so
    // every task queued behind it waits too. If the sleep is interrupted, the task is dropped and
    // the restored flag stops the worker.
    final long due = System.currentTimeMillis() + delayMillis;
    add(new Runnable() {
      public void run() {
        long wait = due - System.currentTimeMillis();
        if (wait > 0) {
          try {
            Thread.sleep(wait);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
          }
        }
        runnable.run();
      }
    });
  }

  public void add(Runnable runnable) {
    synchronized (this) {
      queue.add(runnable);
      this.notifyAll();
    }
  }
}
