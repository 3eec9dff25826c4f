// Stand-in: a Grails controller artefact as the Grails 4 part names it (org.syvarel.*), a package
// root that no registry serves. Compile-time only; the application brings the real one.
package org.syvarel.core;

public abstract class DefaultGrailsControllerClass {

  public abstract boolean hasProperty(String name);

  public abstract Object getPropertyValue(String name);

  public abstract String getFullName();

  public abstract Class<?> getClazz();

  public abstract String getScope();
}
