/*
 * Contract for class loaders that report a set of classes to monitor.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import java.util.Set;

public interface JrCompoundClassLoader {

  Set<Class<?>> getClassesToMonitor();
}
