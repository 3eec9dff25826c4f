// Stand-in: Grails' AST injection operation as the Grails 3 part names it (org.syvarel.*), a
// package root that no registry serves. Compile-time only; the application brings the real one.
package org.syvarel.compiler.injection;

import grails.compiler.ast.ClassInjector;

public class GrailsAwareInjectionOperation {

  private static ClassInjector[] classInjectors = new ClassInjector[0];

  public static ClassInjector[] getClassInjectors() {
    return classInjectors;
  }
}
