package org.zeroturnaround.jrebel.websphere855.ejb;

import java.io.InputStream;

/**
 * Implemented by the patched WASEJBRuntimeImpl: deploys a new bean class into a running module.
 */
public interface JrEjbRuntime {

  /**
   * @param is the class file of the new bean.
   * @return whether the bean was added.
   */
  boolean jrAddEJB(InputStream is, Object mdoObj, Object ejsContainerObj);
}
