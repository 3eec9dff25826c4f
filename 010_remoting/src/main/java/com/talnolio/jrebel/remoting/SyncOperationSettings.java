package com.talnolio.jrebel.remoting;

/**
 * How a sync was asked for: by hand, or on build (sync on build set in the IDE).
 */
public class SyncOperationSettings {

  private boolean manualSync;
  private boolean syncOnBuild;

  public SyncOperationSettings setManualSync(boolean manualSync) {
    this.manualSync = manualSync;
    return this;
  }

  public SyncOperationSettings setSyncOnBuild(boolean syncOnBuild) {
    this.syncOnBuild = syncOnBuild;
    return this;
  }
}
