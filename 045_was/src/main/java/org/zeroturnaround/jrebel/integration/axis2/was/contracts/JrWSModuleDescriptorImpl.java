/*
 * Declares one accessor returning a raw Iterator, whose elements callers must cast.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.contracts;

import java.util.Iterator;

public interface JrWSModuleDescriptorImpl {
  public Iterator jrGetJAXWSServices();
}
