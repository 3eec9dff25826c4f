package org.zeroturnaround.jrebel.core.glassfish.util;

import java.security.ProtectionDomain;

import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrClassDefiner;

/**
 * Holds, for the current thread, the EJB class generator whose classes ClassGenerator defines.
 */
public class JrClassDefinerHolder {

  private static final ThreadLocal<JrClassDefiner> definer = new ThreadLocal<JrClassDefiner>();

  public static void setJrClassDefiner(JrClassDefiner classDefiner) {
    if (classDefiner == null)
      definer.remove();
    else
      definer.set(classDefiner);
  }

  /** Null when no generator is set, and then the class is defined as usual. */
  public static Class jrDefineClass(ClassLoader loader, String className, byte[] classData, ProtectionDomain protectionDomain) {
    JrClassDefiner classDefiner = definer.get();
    return classDefiner == null ? null : classDefiner.jrDefineClass(loader, className, classData, protectionDomain);
  }
}
