package org.zeroturnaround.jrebel.core.glassfish.ejb.container;

/**
 * The stateless session container, whose local business object is built again.
 */
public interface JrStatelessSessionContainer {
  void jrReinitializeEJBLocalBusinessObjectImpl();
}
