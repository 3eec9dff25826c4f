package org.zeroturnaround.jrebel.core.glassfish.ejb.container;

/**
 * The EJB security manager, whose policy is built again after the bean's classes reload.
 */
public interface JrEJBSecurityManager {
  void jrReinitialize();
}
