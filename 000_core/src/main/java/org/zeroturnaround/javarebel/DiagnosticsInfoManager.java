package org.zeroturnaround.javarebel;

import java.lang.instrument.Instrumentation;
import java.util.List;

/**
 * Keeps the {@link DiagnosticsInfoProvider}s.
 */
public interface DiagnosticsInfoManager {

  void addDiagnosticsInfoProvider(DiagnosticsInfoProvider provider);

  List<DiagnosticsInfoProvider> getDiagnosticsInfoProviders();

  /**
   * @return the provider of that id; where several have it, the one whose class the given loader
   *         sees, else the last added; null if none
   */
  DiagnosticsInfoProvider getProvider(String id, ClassLoader classLoader);

  /** @return the JVM's instrumentation, or null where the agent was started without one */
  Instrumentation getInstrumentation();
}
