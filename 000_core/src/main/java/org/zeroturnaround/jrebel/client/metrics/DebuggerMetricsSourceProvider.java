package org.zeroturnaround.jrebel.client.metrics;

import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;

/**
 * The debugger's figures for the IDE's usage report: the source the debugger integration set, or
 * none (no figures) while it has not.
 */
public class DebuggerMetricsSourceProvider {

  private static final MetricsSource NONE = new MetricsSource() {
    public Map<String, Object> getProperties() {
      return Collections.emptyMap();
    }

    public MessageInterceptor getInterceptor() {
      return new AroundInterceptor() {
      };
    }
  };

  private static volatile MetricsSource source = NONE;

  public static void set(MetricsSource metricsSource) {
    source = metricsSource;
  }

  public static MetricsSource get() {
    return source;
  }
}
