package org.zeroturnaround.jrebel.grails2.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.groovy.grails.compiler.DirectoryWatcher;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * Queues file-change and class-reload callbacks so they can run together as one batch.
 */
public class FileChangeCallbackCollector {

  /**
   * Copy-on-write lets events be added while a batch is iterating; the running loop sees only the
   * snapshot it started with.
   */
  private List<Runnable> callbacks = new CopyOnWriteArrayList<Runnable>();
  private volatile long lastAddTimestamp = 0;
  private static final Logger log = LoggerFactory.getLogger("Grails2");

  /**
   * The returned listener does not forward events immediately. It records each one, with its file,
   * to replay on the wrapped listener later.
   */
  public DirectoryWatcher.FileChangeListener wrapCallback(final DirectoryWatcher.FileChangeListener fileChangeListener) {
    return new DirectoryWatcher.FileChangeListener() {
      public void onChange(final File file) {
        log.info("Collecting onChange event on {}", file);
        lastAddTimestamp = System.currentTimeMillis();
        callbacks.add(new Runnable() {
          public void run() {
            log.info("Firing onChange event on {}", file);
            fileChangeListener.onChange(file);
          }
        });
      }

      public void onNew(final File file) {
        log.info("Collecting onNew event on {}", file);
        lastAddTimestamp = System.currentTimeMillis();
        callbacks.add(new Runnable() {
          public void run() {
            log.info("Firing onNew event on {}", file);
            fileChangeListener.onNew(file);
          }
        });
      }
    };
  }

  void addCallback(Runnable callback, Class<?> aClass) {
    log.info("Adding onChange callback for class '{}'", aClass.getName());
    lastAddTimestamp = System.currentTimeMillis();
    callbacks.add(callback);
  }

  /**
   * Runs callbacks in insertion order inside the "ReloadGrails" monitor, which is exited in
   * finally. The batch is removed from the queue only if every callback returns normally, so after
   * an exception all of them stay queued. Callbacks queued during the run stay for the next batch.
   */
  public void executeAllCallbacks() {
    try {
      MonitorUtil.enter("ReloadGrails");
      List<Runnable> batch = new ArrayList<Runnable>(callbacks);
      for (Runnable callback : batch) {
        callback.run();
      }
      for (Runnable callback : batch) {
        callbacks.remove(callback);
      }
    } finally {
      MonitorUtil.exit("ReloadGrails");
    }
  }

  /** When a callback was last queued (currentTimeMillis), 0 before the first. */
  public long getLastAddTimestamp() {
    return lastAddTimestamp;
  }

  public long callbackCount() {
    return callbacks.size();
  }
}
