package org.zeroturnaround.jrebel.websphere.ejb;

/**
 * Added to session bean instances so their dependencies are injected again on reload.
 */
public interface JrBeanO {
  void jrReinject();
}
