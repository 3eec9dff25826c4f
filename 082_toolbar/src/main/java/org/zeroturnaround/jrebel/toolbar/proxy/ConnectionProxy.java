/*
 * Wraps a JDBC Connection in a javassist proxy that sends every call to the real connection but
 * also wraps the statements it creates. createStatement results go to StatementProxy.
 * prepareStatement and prepareCall results go to PreparedStatementProxy, together with the SQL
 * text, the driver name given to make, and the data-access framework found on the current call
 * stack. Exceptions thrown by the connection reach the caller unwrapped from
 * InvocationTargetException.
 */
package org.zeroturnaround.jrebel.toolbar.proxy;

import static org.zeroturnaround.jrebel.toolbar.ToolbarSQLPlugin.PRODUCT_PREFIX;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ProxyUtil;

public final class ConnectionProxy implements MethodHandler {
    
    private static final Logger logger = LoggerFactory.getLogger(PRODUCT_PREFIX);
  
	/**
	 * Returns null for a null connection. If proxy creation throws anything, it returns the
	 * original connection, so a failed proxy leaves the application with the connection it asked
	 * for.
	 */
	public static Connection make(Connection conn, String driverName) {
      logger.debug("Created connection proxy for connection: " + conn);
        if(conn == null) return null;

        try {
          return (Connection) ProxyUtil.createProxy(conn.getClass(), new ConnectionProxy(conn, driverName));
        } catch (Throwable e) {
        	return conn;
        }
    }
	
	/**
	 * Maps package prefixes to the framework names reported with prepared statements. No prefix is
	 * a prefix of another, so each class name matches at most one entry.
	 */
	private static Map<String, String> frameworkPackages = new HashMap<String, String>();
	static {
		frameworkPackages.put("org.hibernate", "Hibernate");
		frameworkPackages.put("org.eclipse.persistence", "EclipseLink");
		frameworkPackages.put("org.apache.openjpa", "OpenJPA");
		frameworkPackages.put("org.springframework.jdbc", "Spring JDBC");
        frameworkPackages.put("org.apache.ibatis", "MyBatis");
	}
	
	private final Connection conn;
	private final String driverName;
	
	private ConnectionProxy(Connection conn, String driverName) {
		this.conn = conn;
		this.driverName = driverName;
	}

  /**
   * The proceed method is not used, so calls never run the proxy's inherited code and go to conn
   * instead.
   */
  public Object invoke(Object proxy, Method method, Method proceed, Object[] args)
      throws Throwable {
    return invoke(proxy, method, args);
  }
  
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
        try {
          logger.trace(method.getName());
          
          method.setAccessible(true);
          
          if (method.getName().equals("createStatement")) {
            return createStatementProxy(method, args);
          } else if (method.getName().equals("prepareStatement") || method.getName().equals("prepareCall")) {
            return createPreparedStatementProxy(method, args);
          } else {
            return method.invoke(conn, args);
          }
        }
        catch (InvocationTargetException e) {
          // rethrow the exception thrown by the underlying connection
          throw ThrowableUtil.getCause(e);
        }
	}
	
	// Exceptions from the driver reach invoke, which unwraps them.
	private Statement createStatementProxy(Method m, Object[] args) throws IllegalAccessException, InvocationTargetException {
      m.setAccessible(true);
      return StatementProxy.make((Statement) m.invoke(conn, args));
	}

	private PreparedStatement createPreparedStatementProxy(Method m, Object[] args) throws IllegalAccessException, InvocationTargetException {
		  m.setAccessible(true);
		  // args[0] is the SQL string, which is the first parameter of every prepareStatement and
		  // prepareCall overload.
		  return PreparedStatementProxy.make((PreparedStatement) m.invoke(conn, args), (String) args[0], driverName, detectDataAccessFramework());
	}
	
	private String detectDataAccessFramework()
	{
		// Frames are scanned from the innermost call outward, so the framework nearest the JDBC
		// call wins. For example, Hibernate calling Spring JDBC yields "Spring JDBC". The method
		// returns null when no frame matches.
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for(StackTraceElement stackEl : stackTrace)
		{
			for(String key : frameworkPackages.keySet())
			{
				if(stackEl.getClassName().startsWith(key))
				{
					return frameworkPackages.get(key);
				}
			}
		}
		return null;
	}
}
