package com.talnolio.jrebel.remoting.listener;

/**
 * Hears each synchronisation that uploaded at least one file, through
 * {@link SyncOperationCompletion}.
 */
public interface SyncOperationSuccessListener {

  void finished(SyncOperationData data);
}
