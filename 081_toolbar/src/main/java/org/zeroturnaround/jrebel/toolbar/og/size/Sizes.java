/*
 * Picks one size calculator when the instance is created: the instrumentation-based one when the
 * diagnostics manager supplies an Instrumentation, otherwise the reflection estimator sharing this
 * instance's FieldCache. shallowSizeOf simply forwards to it.
 */
package org.zeroturnaround.jrebel.toolbar.og.size;

import java.lang.instrument.Instrumentation;

import org.zeroturnaround.javarebel.DiagnosticsInfoManagerFactory;
import org.zeroturnaround.jrebel.toolbar.og.reflect.FieldCache;

public final class Sizes {

  private final FieldCache fieldCache = new FieldCache();
  /**
   * Relies on fieldCache being declared above, since field initializers run in order and it must
   * exist when passed here.
   */
  private final SizeOf sizeCalc = getSizeCalc(fieldCache);
  
  
  public static SizeOf getSizeCalc(FieldCache fieldCache) {
    final Instrumentation instrumentation = DiagnosticsInfoManagerFactory.getInstance().getInstrumentation();
    if (instrumentation != null)
      return new InstrumentationSizeOf(instrumentation);
    
    return new ReflectionSizeOf(fieldCache);
  }

  public long shallowSizeOf(Object o) {
    return sizeCalc.sizeOf(o);
  }
}
