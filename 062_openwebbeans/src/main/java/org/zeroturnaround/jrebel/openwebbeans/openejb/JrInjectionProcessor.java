package org.zeroturnaround.jrebel.openwebbeans.openejb;

import java.util.Collection;
import java.util.Map;

/**
 * Added to OpenEJB's InjectionProcessor by InjectionProcessorCBP: injects an existing instance
 * again, optionally with new bindings and injections.
 */
public interface JrInjectionProcessor {

  Object jrReconstruct(Object instance);

  void jrReconstruct(Map<?, ?> newBindings, Collection<?> newInjections);

  boolean isDirty();
}
