/*
 * Lets the reloader read a context's bean classes and create a replacement instance.
 */
package org.zeroturnaround.jrebel.jaxb.ibm.reload;

import java.util.Set;

public interface JrContext {

  public Set<Class<?>> jrGetBeanClasses();
  
  public JrContext jrNewInstance() throws Exception;
  
}
