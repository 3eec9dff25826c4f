package com.talnolio.jrebel.remoting.listener;

/**
 * A finished synchronisation, as the IDE reports it to {@link SyncOperationCompletion}.
 */
public class SyncOperationData {

  private final long duration;

  /**
   * @param duration how long the synchronisation took, in ms
   */
  public SyncOperationData(long duration) {
    this.duration = duration;
  }

  public long getDuration() {
    return duration;
  }
}
