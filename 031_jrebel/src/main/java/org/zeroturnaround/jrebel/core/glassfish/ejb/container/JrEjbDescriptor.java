package org.zeroturnaround.jrebel.core.glassfish.ejb.container;

import org.zeroturnaround.jrebel.core.glassfish.JrReinitialize;

/**
 * An EJB descriptor that knows whether its bean changed since its annotations were read.
 */
public interface JrEjbDescriptor extends JrReinitialize {

  void jrNeedsReinit();

  boolean jrNeedsAnnotationProcessing();
}
