/*
 * Intercepts calls on a prepared statement so that each execution is timed and registered with
 * SQLDiagnosticsInfoProvider, along with the SQL text with recorded parameter values filled in.
 * Setter calls are captured in the current PreparedStatementParams. addBatch moves them onto
 * batchParams and starts a fresh set, and executeBatch renders all batched sets as one script. The
 * query info from the last execution is kept so that result sets, returned directly or through
 * getResultSet, are wrapped by ResultSetProxy. Every intercepted call still reaches the real
 * statement.
 */
package org.zeroturnaround.jrebel.toolbar.proxy;

import static org.zeroturnaround.jrebel.toolbar.ToolbarSQLPlugin.PRODUCT_PREFIX;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestData;
import org.zeroturnaround.javarebel.RequestInfoManagerFactory;
import org.zeroturnaround.javarebel.SQLDiagnosticsInfoProvider;
import org.zeroturnaround.javarebel.SQLQueryInfo;
import org.zeroturnaround.javarebel.integration.util.ProxyUtil;

public final class PreparedStatementProxy implements MethodHandler {
    
    private static final Logger logger = LoggerFactory.getLogger(PRODUCT_PREFIX);

    /**
     * Returns null for a null statement. If proxy creation throws, it returns the original
     * statement.
     */
    public static PreparedStatement make(PreparedStatement stmt, String sql, String driverName, String dataAccess) {
		if(stmt == null) return null;
		try {
			return (PreparedStatement) ProxyUtil.createProxy(stmt.getClass(), new PreparedStatementProxy(stmt, sql, driverName, dataAccess));
		}
		catch (Throwable e) {
			return stmt;
		}
	}

	private final PreparedStatement stmt;
	private final String sql;
	private final String driverName;
	private final List<PreparedStatementParams> batchParams = new ArrayList<PreparedStatementParams>();
	/**
	 * This field is not final because addBatch and clearBatch replace it. Execution leaves it in
	 * place, so values set earlier still fill later executions.
	 */
	private PreparedStatementParams params = new PreparedStatementParams();
	private final String dataAccess;
	
	//if this query returns ResultSet value, ResultSetProxy will be built from this query
	//it is used in the case of getResultSet method
	private SQLQueryInfo info;
	
	private PreparedStatementProxy(PreparedStatement stmt, String sql, String driverName, String dataAccess) {
        logger.debug("Creating preparedStatementProxy for sql: " + sql);
		this.stmt = stmt;
		this.sql = sql;
		this.driverName = driverName;
		this.dataAccess = dataAccess;
	}

        @Override
        public Object invoke(Object proxy, Method method, Method proceed,
            Object[] args) throws Throwable {
          
          try {
            method.setAccessible(true);
            
            String name = method.getName();
            if(name.equals("execute")
                    || name.equals("executeQuery")
                    || name.equals("executeUpdate")) {
                // Values are substituted at execution time, so the logged SQL shows the parameters
                // in force at that moment.
                return invokeAndLogSql(method, args, sql, parseSqlAndParams(sql, params));
            } else if(name.equals("addBatch")) {
                batchParams.add(params);
                params = new PreparedStatementParams();
            } else if(name.equals("clearBatch")) {
                batchParams.clear();
                params = new PreparedStatementParams();
            } else if(name.equals("executeBatch")) {
                String batchSql = parseBatchParams();
                batchParams.clear();
                return invokeAndLogSql(method, args, sql, batchSql);    
            } else if(name.equals("getResultSet") && info != null) {
                logger.debug("getResultSet() executed");
                return ResultSetProxy.make((ResultSet) method.invoke(stmt, args), info);
            } else {
                params.handle(method, args);                
            }
            
            return method.invoke(stmt, args);
          }
          catch (InvocationTargetException e) {
            throw ThrowableUtil.getCause(e);
          }
            
        }

    private String parseBatchParams() {
        // For example, two batched sets for INSERT INTO t VALUES (?) give the header line, then
        // INSERT INTO t VALUES (<mark>1</mark>); and INSERT INTO t VALUES (<mark>2</mark>); each
        // on its own line.
        StringBuilder buf = new StringBuilder("--/* Batch Query */\n");
        for(PreparedStatementParams pms : batchParams) {
            String finalSql = parseSqlAndParams(sql, pms);
            buf.append(finalSql + ";\n");
        }
		return buf.toString();
    }

    private String parseSqlAndParams(String sql, PreparedStatementParams params) {
        // Splits the SQL into quoted literals and the text between them, so a '?' inside a literal
        // such as 'x?' is not taken as a placeholder. A literal ends at a quote whose preceding
        // character is not a backslash.
        Matcher rule = Pattern.compile("'.*?[^\\\\]'").matcher(sql);
        List<StringBuilder> tokens = new ArrayList<StringBuilder>();
        List<StringBuilder> sqlTokens = new ArrayList<StringBuilder>();
        int pos = 0;
        while (rule.find()) {
            int start = rule.start();
            int end = rule.end();
            if(start > pos) {
                    StringBuilder tok = new StringBuilder(sql.substring(pos, start));
                    tokens.add(tok);
                    // The same builder goes into both lists, so replacing text inside sqlTokens
                    // also changes the text later joined from tokens.
                    sqlTokens.add(tok);
            }
            tokens.add(new StringBuilder(sql.substring(start, end)));
            pos = end;
        }
        if(pos < sql.length()) {
            StringBuilder tok = new StringBuilder(sql.substring(pos));
            tokens.add(tok);
            sqlTokens.add(tok);
        }
        
        logger.trace("Tokenized sql '"+sql+"' to "+tokens.size()+"tokens, including "+sqlTokens.size()+"sqlTokens.");        
        List<Placeholder> placeholders = new ArrayList<Placeholder>();
        for(StringBuilder tok : sqlTokens) {
            int offset = 0;
            while(true) {
                int iPos = tok.indexOf("?", offset);
                if(iPos == -1) break;
                offset = iPos+1; 
                logger.trace("Adding placeholder at index "+iPos+": token= '"+tok+"'");
                placeholders.add(new Placeholder(iPos, tok));
            }
        }
        // If the number of recorded values differs from the number of placeholders, the raw SQL is
        // logged unchanged.
        if(params.size() != placeholders.size()) { return sql; }
        
        // iterating from bottom to up
        int placeholderIndex = placeholders.size()-1; 
        Iterator<String> paramsIt = params.iterator();
        while(paramsIt.hasNext()) {
            // Values are paired with placeholders by rank, not by index number. Replacing later
            // '?' marks first keeps the stored pos of earlier marks in the same token valid. For
            // example, params {1:5, 2:'a'} on "x = ? AND y = ?" give "x = <mark>5</mark> AND y =
            // <mark>'a'</mark>".
            Placeholder placeholder = placeholders.get(placeholderIndex--);
            String paramValue = "<mark>" + paramsIt.next() + "</mark>";
            placeholder.token.replace(placeholder.pos, placeholder.pos+1, paramValue);
        }
        
        StringBuilder answer = new StringBuilder();
        for(StringBuilder buf : tokens) {
            answer.append(buf.toString());
        }
        return answer.toString();
    }

    /**
     * sql is the filled-in text and rawSql is the original. If the real call throws, nothing is
     * registered and info keeps its previous value.
     */
    private Object invokeAndLogSql(Method method, Object[] args, String rawSql, String sql) throws Throwable {
        logger.debug("Invoking and logging prepared statement sql");
        RequestData rq = RequestInfoManagerFactory.getInstance().getCurrentRequest();
        logger.debug("Current request:"+rq);
        logger.debug("Thread: "+Thread.currentThread().getId());
        
        // The wall-clock time records when the query started, and the nanoTime difference gives
        // its duration in nanoseconds.
        long timestamp = System.currentTimeMillis();
        long begin = System.nanoTime();
        Object answer = method.invoke(stmt, args);
        long end = System.nanoTime();
        this.info = SQLDiagnosticsInfoProvider.registerSqlQuery(stmt, rawSql, sql, timestamp, end - begin, driverName, dataAccess);
        if(answer instanceof ResultSet){
            return ResultSetProxy.make((ResultSet) answer, info);
        } else {
            logger.debug("Returning plain answer: "+(answer != null ? answer.getClass() : null));
            return answer;
        }
    }

}
