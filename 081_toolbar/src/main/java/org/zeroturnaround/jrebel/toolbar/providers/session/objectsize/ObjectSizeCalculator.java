/*
 * Base type for object-graph size calculators, plus factories that pick the implementation. When
 * DiagnosticsInfoManagerFactory provides an Instrumentation, they build an
 * InstrumentationObjectSizeCalculator, and otherwise a SessionTreeCalculator. The factories differ
 * only in the boundary passed and in the initial stack capacity given to the instrumentation
 * calculator.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.objectsize;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Type;

import org.zeroturnaround.javarebel.DiagnosticsInfoManagerFactory;
import org.zeroturnaround.jrebel.toolbar.providers.session.SessionBoundary;

public abstract class ObjectSizeCalculator {
  /**
   * Sentinel that getSize returns for objects the calculator has no record of.
   */
  public static final long UNKNOWN_SIZE = Long.MAX_VALUE;

  public static ObjectSizeCalculator get(Object[] roots) {
    Instrumentation instrumentation = DiagnosticsInfoManagerFactory.getInstance().getInstrumentation();
    if (instrumentation != null) {
      return new InstrumentationObjectSizeCalculator(instrumentation, roots, 2048);
    }
    return new SessionTreeCalculator(roots);
  }

  public static ObjectSizeCalculator get(SessionBoundary boundary, Object[] roots) {
    Instrumentation instrumentation = DiagnosticsInfoManagerFactory.getInstance().getInstrumentation();
    if (instrumentation != null) {
      return new InstrumentationObjectSizeCalculator(instrumentation, boundary, roots, 2048);
    }
    return new SessionTreeCalculator(boundary, roots);
  }

  /**
   * Like get(roots), but starts the instrumentation calculator's stack at 8 entries instead of
   * 2048.
   */
  public static ObjectSizeCalculator getSmall(Object[] roots) {
    Instrumentation instrumentation = DiagnosticsInfoManagerFactory.getInstance().getInstrumentation();
    if (instrumentation != null) {
      return new InstrumentationObjectSizeCalculator(instrumentation, roots, 8);
    }
    return new SessionTreeCalculator(roots);
  }

  public abstract long getSize(Object o);

  public abstract long getSizeSum();

  /**
   * The total size reachable from o alone, computed by a small calculator built only for it.
   */
  public static long getSimpleSize(Object o) {
    return getSmall(new Object[] {o}).getSizeSum();
  }

  public static long getPrimiteveSize(Type t) {
    return SessionTreeCalculator.Calculator.getBaseSize(t);
  }

  public abstract Object getParent(Object o);

  public abstract boolean isCalculatedAt(Object o, Object parent);

  public abstract void logState();

  /**
   * Default for calculators that keep no field cache.
   */
  public FieldCache getFieldCache() {
    return null;
  }

  public abstract void foldParents(Object child, Object newParent);
}
