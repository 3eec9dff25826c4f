package org.zeroturnaround.javarebel;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.agent.AgentReloader;

/**
 * Holds the agent's {@link DiagnosticsInfoManager}.
 */
public class DiagnosticsInfoManagerFactory {

  private static final DiagnosticsInfoManager instance = new DiagnosticsInfoManager() {

    private final List<DiagnosticsInfoProvider> providers = new ArrayList<DiagnosticsInfoProvider>();

    public synchronized void addDiagnosticsInfoProvider(DiagnosticsInfoProvider provider) {
      providers.add(provider);
    }

    public synchronized List<DiagnosticsInfoProvider> getDiagnosticsInfoProviders() {
      return new ArrayList<DiagnosticsInfoProvider>(providers);
    }

    public synchronized DiagnosticsInfoProvider getProvider(String id, ClassLoader classLoader) {
      DiagnosticsInfoProvider found = null;
      for (DiagnosticsInfoProvider p : providers) {
        if (!p.getId().equals(id))
          continue;
        if (found == null || sees(classLoader, p.getClass()) || !sees(classLoader, found.getClass()))
          found = p;
      }
      return found;
    }

    private boolean sees(ClassLoader classLoader, Class<?> klass) {
      try {
        return Class.forName(klass.getName(), false, classLoader) == klass;
      }
      catch (Throwable e) {
        return false;
      }
    }

    public Instrumentation getInstrumentation() {
      return AgentReloader.getInstrumentation();
    }
  };

  public static DiagnosticsInfoManager getInstance() {
    return instance;
  }
}
