/*
 * Passes each completed sync that uploaded files to a list of success listeners. The list starts
 * with four listeners: one counts the sync, one stores its duration, one queues a metrics
 * increment, and one schedules a License Server event. One lazily created shared instance holds
 * the list. Callers may add or remove listeners at any time, and each finishedWithUpload call runs
 * the listeners in list order.
 */
package com.talnolio.jrebel.remoting.listener;

import com.talnolio.jrebel.remoting.ls.LicenseServerStatistics;
import com.talnolio.jrebel.remoting.metrics.RemoteSyncStatsAppender;
import com.talnolio.jrebel.remoting.metrics.SyncCounter;
import com.talnolio.jrebel.remoting.metrics.SyncTimer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncOperationCompletion {

  private static volatile SyncOperationCompletion instance;

  /**
   * A copy-on-write list lets finishedWithUpload iterate over a snapshot while other threads add
   * or remove listeners, with no ConcurrentModificationException. A listener added during a
   * notification only sees later operations.
   */
  private final List<SyncOperationSuccessListener>  listeners = new CopyOnWriteArrayList<>(Arrays.asList(
    data -> SyncCounter.increaseSyncCount(),
    data -> SyncTimer.storeSyncTime(data.getDuration()),
    data -> RemoteSyncStatsAppender.getInstance().saveSync(),
    data -> LicenseServerStatistics.getInstance().scheduleRemoteReloadEvent())
  );

  SyncOperationCompletion() {
  }

  /**
   * Synchronized, so concurrent first calls still create only one instance; the volatile field is
   * read again inside the lock.
   */
  public static synchronized SyncOperationCompletion getInstance() {
    if (instance == null) {
      instance = new SyncOperationCompletion();
    }
    return instance;
  }

  /**
   * When there was at least one file that was uploaded for the sync operation.
   *
   * @param operation synchronisation operation details
   */
  public void finishedWithUpload(SyncOperationData operation) {
    // A listener that throws ends the loop, so the listeners after it are not called for that
    // operation.
    for (SyncOperationSuccessListener listener : listeners) {
      listener.finished(operation);
    }
  }

  public void addListener(SyncOperationSuccessListener listener) {
    listeners.add(listener);
  }

  public void removeListener(SyncOperationSuccessListener listener) {
    listeners.remove(listener);
  }

}
