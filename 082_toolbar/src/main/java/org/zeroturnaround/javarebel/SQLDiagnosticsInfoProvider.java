package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records the SQL statements that the JDBC proxies see, per HTTP request, and gives them as the
 * "SqlQueries" diagnostics of a request: params [component, request id].
 */
public class SQLDiagnosticsInfoProvider implements DiagnosticsInfoProvider {

  public static final String ID = "SqlQueries";

  private static final int MAX_REQUESTS = 200;

  private static final Logger log = LoggerFactory.getLogger("Toolbar-SQL");

  private static final SQLDiagnosticsInfoProvider instance = new SQLDiagnosticsInfoProvider();

  private static boolean initialized;

  private final AtomicInteger ids = new AtomicInteger();

  private final Map<String, List<SQLQueryInfo>> queries = new LinkedHashMap<String, List<SQLQueryInfo>>() {
    protected boolean removeEldestEntry(Map.Entry<String, List<SQLQueryInfo>> eldest) {
      return size() > MAX_REQUESTS;
    }
  };

  /** Registers the provider with the {@link DiagnosticsInfoManager}, once. */
  public static synchronized void init() {
    if (!initialized) {
      initialized = true;
      DiagnosticsInfoManagerFactory.getInstance().addDiagnosticsInfoProvider(instance);
    }
  }

  public static SQLDiagnosticsInfoProvider getInstance() {
    return instance;
  }

  /**
   * Records a plain statement.
   *
   * @param begin when it started, in milliseconds
   * @param duration how long it ran, in milliseconds
   */
  public static SQLQueryInfo registerSqlQuery(String sql, long begin, long duration) {
    return registerSqlQuery(null, sql, sql, begin, duration * 1000000L, null, null);
  }

  /**
   * Records a statement run during the current request; one run outside a request is only logged.
   *
   * @param statement the driver's statement
   * @param rawSql the SQL as the application gave it
   * @param sql the SQL with the parameter values put in
   * @param timestamp when it started, in milliseconds
   * @param duration how long it ran, in nanoseconds
   */
  public static SQLQueryInfo registerSqlQuery(Object statement, String rawSql, String sql, long timestamp, long duration,
      String driverName, String dataAccess) {
    SQLQueryInfo info = new SQLQueryInfo(Integer.toString(instance.ids.incrementAndGet()), rawSql, sql, timestamp, duration,
        driverName, dataAccess);
    RequestData request = RequestInfoManagerFactory.getInstance().getCurrentRequest();
    if (request == null) {
      log.debug("SQL outside of a request: {}", sql);
      return info;
    }
    synchronized (instance) {
      List<SQLQueryInfo> list = instance.queries.get(request.getId());
      if (list == null) {
        list = new ArrayList<SQLQueryInfo>();
        instance.queries.put(request.getId(), list);
      }
      list.add(info);
    }
    return info;
  }

  /** @return the statements recorded for the request of that id, in the order they ran */
  public synchronized List<SQLQueryInfo> getQueries(String requestId) {
    List<SQLQueryInfo> list = queries.get(requestId);
    return list == null ? Collections.<SQLQueryInfo>emptyList() : new ArrayList<SQLQueryInfo>(list);
  }

  public String getId() {
    return ID;
  }

  public DiagnosticsInfo getDiagnosticsInfo(String[] params) {
    if (params == null || params.length < 2) {
      throw new IllegalArgumentException("Request id expected");
    }
    DiagnosticsInfo result = new DiagnosticsInfo(ID);
    for (SQLQueryInfo q : getQueries(params[1])) {
      DiagnosticsInfo query = new DiagnosticsInfo("query");
      query.addChild(new DiagnosticsInfo("id", q.getId()));
      query.addChild(new DiagnosticsInfo("sql", q.getSql()));
      query.addChild(new DiagnosticsInfo("start", q.getTimestamp()));
      query.addChild(new DiagnosticsInfo("duration", q.getDuration()));
      query.addChild(new DiagnosticsInfo("processingDuration", q.getProcessingDuration()));
      query.addChild(new DiagnosticsInfo("rows", q.getRowsProcessed()));
      if (q.getDriverName() != null)
        query.addChild(new DiagnosticsInfo("driver", q.getDriverName()));
      if (q.getDataAccess() != null)
        query.addChild(new DiagnosticsInfo("dataAccess", q.getDataAccess()));
      result.addChild(query);
    }
    return result;
  }
}
