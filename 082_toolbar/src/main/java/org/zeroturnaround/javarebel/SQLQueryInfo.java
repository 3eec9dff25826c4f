package org.zeroturnaround.javarebel;

/**
 * One SQL statement run during a request, as {@link SQLDiagnosticsInfoProvider} records it.
 */
public class SQLQueryInfo {

  private final String id;
  private final String rawSql;
  private final String sql;
  private final long timestamp;
  private final long duration;
  private final String driverName;
  private final String dataAccess;
  private volatile long processingDuration;
  private volatile int rowsProcessed;

  /**
   * @param timestamp when the statement started, in milliseconds
   * @param duration how long it ran, in nanoseconds
   */
  public SQLQueryInfo(String id, String rawSql, String sql, long timestamp, long duration, String driverName, String dataAccess) {
    this.id = id;
    this.rawSql = rawSql;
    this.sql = sql;
    this.timestamp = timestamp;
    this.duration = duration;
    this.driverName = driverName;
    this.dataAccess = dataAccess;
  }

  public String getId() {
    return id;
  }

  /** @return the SQL as the application gave it */
  public String getRawSql() {
    return rawSql;
  }

  /** @return the SQL with the parameter values put in */
  public String getSql() {
    return sql;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public long getDuration() {
    return duration;
  }

  public String getDriverName() {
    return driverName;
  }

  public String getDataAccess() {
    return dataAccess;
  }

  /** Adds the time spent reading the statement's result set (nanoseconds) and the rows read. */
  public void addProcessingInfo(long duration, int rows) {
    processingDuration += duration;
    rowsProcessed += rows;
  }

  public long getProcessingDuration() {
    return processingDuration;
  }

  public int getRowsProcessed() {
    return rowsProcessed;
  }

  public String toString() {
    return "SQLQueryInfo#" + id + " " + sql;
  }
}
