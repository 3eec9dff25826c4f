/*
 * Contract pairing a per-class processed query and callback with an annotation pass over a
 * collection, given a JrInjectionProcessor.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import java.util.Collection;

public interface JrAbstractInjectionEngine {

  boolean isProcessed(Class ref);

  void processAnnotations(JrInjectionProcessor cache, Collection refs);

  void onProcessed(Class ref);
}
