package org.zeroturnaround.jrebel.core.glassfish.ejb.container;

import java.security.ProtectionDomain;

/**
 * A generator of EJB classes that defines them as reloadable classes.
 */
public interface JrClassDefiner {
  Class jrDefineClass(ClassLoader loader, String className, byte[] classData, ProtectionDomain protectionDomain);
}
