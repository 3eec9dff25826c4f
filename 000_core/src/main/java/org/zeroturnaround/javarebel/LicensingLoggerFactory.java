package org.zeroturnaround.javarebel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Hands out the licensing's loggers: each passes every call to the agent's logger for its name.
 */
public class LicensingLoggerFactory {

  public static LicensingLogger getInstance(String name) {
    final Logger target = LoggerFactory.getLogger(name);
    return (LicensingLogger) Proxy.newProxyInstance(LicensingLogger.class.getClassLoader(),
        new Class<?>[] { LicensingLogger.class }, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
              return method.invoke(target, args);
            }
            catch (InvocationTargetException e) {
              throw e.getCause();
            }
          }
        });
  }
}
