// Stand-in: Grails' artefact transformer base class as the Grails 3 part names it (org.syvarel.*),
// a package root that no registry serves. Compile-time only; the application brings the real one.
package org.syvarel.compiler.injection;

import grails.compiler.ast.ClassInjector;

public abstract class AbstractGrailsArtefactTransformer implements ClassInjector {

  public abstract void clearCachedState();
}
