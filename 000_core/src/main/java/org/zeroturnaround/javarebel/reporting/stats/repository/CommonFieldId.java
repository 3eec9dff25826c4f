package org.zeroturnaround.javarebel.reporting.stats.repository;

/**
 * The statistics kept once for the whole installation; index is the field's place in the
 * repository's common data.
 */
public enum CommonFieldId {
  LAST_REDEPLOY_TIMESTAMP(0),
  FIRST_REDEPLOY_TIMESTAMP(1),
  RELOAD_COUNT_SINCEHEARTBEAT(2),
  TOTAL_RELOAD_COUNT(3),
  TOTAL_RESYNC_COUNT(4),
  LAST_REMOTE_SYNC_TIMESTAMP(5);

  public final int index;

  private CommonFieldId(int index) {
    this.index = index;
  }
}
