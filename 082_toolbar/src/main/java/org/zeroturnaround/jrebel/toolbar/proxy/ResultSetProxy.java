/*
 * Wraps a result set so that the time spent fetching rows and reading values is summed. That
 * total, with the number of rows fetched, is attached to the query's SQLQueryInfo when the result
 * set is closed. next and every method whose name starts with get are timed; all other calls pass
 * straight through. Only the first close reports, and a result set that is never closed reports
 * nothing.
 */
package org.zeroturnaround.jrebel.toolbar.proxy;

import static org.zeroturnaround.jrebel.toolbar.ToolbarSQLPlugin.PRODUCT_PREFIX;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.SQLQueryInfo;
import org.zeroturnaround.javarebel.integration.util.ProxyUtil;

public class ResultSetProxy implements MethodHandler {
    
    private static final Logger logger = LoggerFactory.getLogger(PRODUCT_PREFIX);
    
    /**
     * Returns null for a null result set. If proxy creation throws, it returns the original result
     * set.
     */
    public static ResultSet make(ResultSet rs, SQLQueryInfo info)
    {
        if(rs == null) return null;
        
        logger.debug("Creating ResultSet proxy for query: {}", info.getId());
        try {
          return (ResultSet) ProxyUtil.createProxy(rs.getClass(), new ResultSetProxy(rs, info));
        } catch (Throwable e) {
          return rs;
        }
    }
    
    private final ResultSet rs;
    private final SQLQueryInfo info;
    
    //duration of fetching results
    private long duration = 0;
    /**
     * Counts only next calls that returned true, so three rows followed by a final false give 3.
     */
    private int  numRowsProcessed = 0;
    private boolean isClosed = false;
    
    private ResultSetProxy(ResultSet rs, SQLQueryInfo info)
    {
        this.rs   =  rs;
        this.info = info;
    }

    @Override
    public Object invoke(Object proxy, Method method, Method proceed,
        Object[] args) throws Throwable {
      
      try {
        method.setAccessible(true);
        
      logger.trace(String.format("Invoked ResultSet %s . %s()", info.getId(), method.getName()));
      
      if(method.getName().equals("next")) {
          return measureAndInvokeNext(method, args);
      } else if(method.getName().startsWith("get")) {
          return measureAndInvokeRead(method, args);
      } else {
          // The info is added before the real close runs, so it is recorded even if the driver's
          // close throws. isClosed keeps a second close from adding it again.
          if(method.getName().equals("close") && !isClosed) {
              isClosed = true;
              logger.debug("ResultSet.close() called. adding processingInfo to SQLQueryInfo");
              info.addProcessingInfo(duration, numRowsProcessed);
          }
          return method.invoke(rs, args);
      }
    }
    catch (InvocationTargetException e) {
      throw ThrowableUtil.getCause(e);
    }
    }

    private Object measureAndInvokeRead(Method method, Object[] args) throws Throwable {
        long begin = System.nanoTime();
        Object answer = method.invoke(rs, args);
        long end = System.nanoTime();
        duration += (end - begin);
        logger.trace("duration+="+(end - begin));
        return answer;
    }

    private boolean measureAndInvokeNext(Method method, Object[] args)
            throws Throwable {
        long begin = System.nanoTime();
        boolean hasNext = ((Boolean) method.invoke(rs, args)).booleanValue();
        long end = System.nanoTime();
        // For example, next calls of 2000 ns and 1000 ns plus a getString of 500 ns sum to a
        // duration of 3500.
        duration += (end - begin);
        logger.trace("duration+="+(end - begin));
        if(hasNext) {
            logger.trace("numRowsProcessed++");
            numRowsProcessed++;
        }
        return hasNext;
    }
}
