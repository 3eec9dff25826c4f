// Stand-in: the Grails controller artefact handler as the Grails 3/4 parts name it (org.syvarel.*),
// a package root that no registry serves. Compile-time only; the application brings the real one.
package org.syvarel.core.artefact;

public class ControllerArtefactHandler {

  public static final String TYPE = "Controller";

  public boolean isArtefactClass(Class<?> clazz) {
    return clazz != null && clazz.getName().endsWith(TYPE);
  }
}
