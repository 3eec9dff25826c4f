/*
 * Wraps a JDBC Statement in a dynamic proxy that times SQL executions and reports them to
 * SQLDiagnosticsInfoProvider. invoke sends execute calls and executeBatch through invokeAndLogSql,
 * keeps batched SQL in a list shared across calls, and forwards all else to the wrapped statement.
 */
package org.zeroturnaround.jrebel.toolbar.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.SQLDiagnosticsInfoProvider;

public class StatementProxy implements InvocationHandler {
    
    /**
     * The proxy exposes only the Statement interface and uses the wrapped object's class loader.
     */
    public static Statement make(Statement stmt) {
        return (Statement)Proxy.newProxyInstance(
                stmt.getClass().getClassLoader(), 
                new Class[] { Statement.class }, 
                new StatementProxy(stmt)
        );
    }

    /** Proxied statement */
    private final Statement stmt;
    
    /**
     * Holds the SQL passed to addBatch since the last clearBatch or executeBatch, to build the
     * logged batch text.
     */
    private final List batch = new ArrayList();
    
    public StatementProxy(Statement stmt) {
        this.stmt = stmt;
    }
    
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("execute") 
                || name.equals("executeQuery") || name.equals("executeUpdate")) {
            return invokeAndLogSql(method, args, (String)args[0]);
        } else if (name.equals("addBatch")) {
            // There is no return here, so the call also falls through to the wrapped statement.
            batch.add(args[0]);
        } else if (name.equals("clearBatch")) {
            batch.clear();
        } else if (name.equals("executeBatch")) {
            StringBuilder buf = new StringBuilder("--/*Batch Query*/\n");
            for (int i = 0; i < batch.size(); i++) {
                buf.append(batch.get(i) + "\n\n");
            }
            // Cleared before execution, so the list is empty afterward even if executeBatch
            // throws.
            batch.clear();
            return invokeAndLogSql(method, args, buf.toString());
        }
        try {
            return method.invoke(stmt, args);
        } catch (InvocationTargetException e) {
            // Rethrows what ThrowableUtil.getCause yields instead of the reflection wrapper.
            throw ThrowableUtil.getCause(e);
        }
    }
    
    private Object invokeAndLogSql(final Method method, final Object[] args, final String sql) 
        throws Throwable 
    {
        long begin = System.currentTimeMillis();
        Object answer;
        try {
            answer = method.invoke(stmt, args);
        } catch (InvocationTargetException e) {
            throw ThrowableUtil.getCause(e);
        }
        long end = System.currentTimeMillis();
        
        // Reached only on success; for example, begin 1000 and end 1025 register a 25 ms duration.
        SQLDiagnosticsInfoProvider.registerSqlQuery(sql, begin, end - begin);
        return answer;
    }

}
