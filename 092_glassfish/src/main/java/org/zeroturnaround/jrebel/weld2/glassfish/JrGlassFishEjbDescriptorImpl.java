/*
 * Accessors for an EJB descriptor's bean class name and class.
 */
package org.zeroturnaround.jrebel.weld2.glassfish;

public interface JrGlassFishEjbDescriptorImpl {

  String jrGetEjbClassName();

  Class<?> jrGetEjbClass();

}
