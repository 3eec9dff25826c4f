/*
 * Answers each size query by delegating to the JVM's Instrumentation.getObjectSize, which gives a
 * shallow size without following references.
 */
package org.zeroturnaround.jrebel.toolbar.og.size;

import java.lang.instrument.Instrumentation;

public final class InstrumentationSizeOf implements SizeOf {
  private final Instrumentation instr;

  public InstrumentationSizeOf(Instrumentation instr) {
    this.instr = instr;
  }
  
  public final long sizeOf(final Object o) {
    return instr.getObjectSize(o);
  }
  
}
