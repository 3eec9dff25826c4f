package org.zeroturnaround.jrebel.core.glassfish.ejb.container;

/**
 * The CDI service, which hands an EJB added while reloading to Weld.
 */
public interface JrJCDIService {
  void jrRegisterNewEjbDescriptorWithWeld(Object ejbDescriptor);
}
