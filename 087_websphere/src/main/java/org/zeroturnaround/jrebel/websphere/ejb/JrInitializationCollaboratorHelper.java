package org.zeroturnaround.jrebel.websphere.ejb;

/**
 * Runs a bean's initialization collaborators again after it is reconfigured.
 */
public interface JrInitializationCollaboratorHelper {
  void jrReruntInitializationCollaborators(Object beanMetadata);
}
