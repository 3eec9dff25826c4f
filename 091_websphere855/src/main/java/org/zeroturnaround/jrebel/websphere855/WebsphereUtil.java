/*
 * Static helpers that check which EJB metadata and runtime classes a server's class loader or
 * Javassist class pool can see, and that decide whether reflective wrappers touch reloadable code.
 * Each presence check turns a missing class into false instead of throwing. isReloadable asks the
 * ReloaderFactory instance about each wrapper interface, then about each method's declaring class,
 * and stops at the first reloadable one. setAccessible opens a member for reflection and uses a
 * privileged action only when a security manager is installed.
 */
package org.zeroturnaround.jrebel.websphere855;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class WebsphereUtil {

  public static boolean hasNoEJBOrchestrator(ClassLoader classLoader) {
      return !hasEJBOrchestrator(classLoader);
  }

  public static boolean hasEJBOrchestrator(ClassLoader classLoader) {
    try {
      // Only ClassNotFoundException is caught, so any other error raised while loading reaches the
      // caller.
      classLoader.loadClass("com.ibm.ws.metadata.ejb.EJBMDOrchestrator");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  public static boolean hasWSHandlerResolver(ClassPool classPool) {
    try {
      // Any exception, such as a missing class or method, yields false. True needs a finishBMDInit
      // with exactly four parameters.
      CtMethod method = classPool.get("com.ibm.ws.metadata.ejb.EJBMDOrchestrator").getDeclaredMethod("finishBMDInit");
      return method != null && method.getParameterTypes().length == 4;
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean hasEJBRuntime(ClassPool classPool) {
    try {
      classPool.get("com.ibm.ws.ejbcontainer.runtime.EJBRuntime");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  public static boolean hasSharedEJBRuntimeImpl(ClassPool classPool) {
    try {
      classPool.get("com.ibm.ws.ejbcontainer.runtime.SharedEJBRuntimeImpl");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  public static boolean hasByteCodeMetaData(ClassPool classPool) {
    try {
      classPool.get("com.ibm.ws.metadata.ejb.ByteCodeMetaData");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  /**
   *  Returns true if any of the classes is reloadable.
   */
  public static boolean isReloadable(Class wrapperInterface, Method[] allMethods) {
    // A null interface becomes a one-element array holding null, which the loop below skips.
    return isReloadable(new Class[] { wrapperInterface }, allMethods);
  }

  /**
   * Null arrays and null entries are skipped, so if both arrays are null or empty the result is
   * false.
   */
  public static boolean isReloadable(Class[] wrapperInterfaces, Method[] allMethods) {
    if (wrapperInterfaces != null) {
      for (int i = 0; i < wrapperInterfaces.length; i++) {
        if (wrapperInterfaces[i] != null) {
          if (ReloaderFactory.getInstance().isReloadableClass(wrapperInterfaces[i])) {
            return true;
          }
        }
      }
    }
    if (allMethods != null) {
      for (int i = 0; i < allMethods.length; i++) {
        if (allMethods[i] != null) {
          if (ReloaderFactory.getInstance().isReloadableClass(allMethods[i].getDeclaringClass())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public static void setAccessible(final AccessibleObject m) {
    if (System.getSecurityManager() == null) {
      m.setAccessible(true);
    } else {
      // Inside doPrivileged the call is checked against this class's own permissions rather than
      // those of its callers.
      AccessController.doPrivileged(new PrivilegedAction() {
        @Override
        public Object run() {
          m.setAccessible(true);
          return null;
        }
      });
    }
  }
}
