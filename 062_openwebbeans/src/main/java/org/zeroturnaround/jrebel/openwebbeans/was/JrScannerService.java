/*
 * startApplication registers request listeners only when scannerService implements this.
 */
package org.zeroturnaround.jrebel.openwebbeans.was;

import java.util.Set;

public interface JrScannerService {
  Set<String> scanForChangedClasses(Object startupObject);
  Set<Class<?>> jrGetBeanClasses();
  boolean beansXMLChanged();
}
