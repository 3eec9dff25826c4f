// Stand-in: the Grails service artefact handler as the Grails 3/4 parts name it (org.syvarel.*),
// a package root that no registry serves. Compile-time only; the application brings the real one.
package org.syvarel.core.artefact;

public class ServiceArtefactHandler {

  public static final String TYPE = "Service";

  public boolean isArtefactClass(Class<?> clazz) {
    return clazz != null && clazz.getName().endsWith(TYPE);
  }
}
