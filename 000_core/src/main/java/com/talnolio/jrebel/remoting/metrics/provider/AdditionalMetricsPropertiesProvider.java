package com.talnolio.jrebel.remoting.metrics.provider;

import java.util.Map;

/**
 * Properties that the IDE adds to its usage report, asked for anew each time a report is sent.
 */
public interface AdditionalMetricsPropertiesProvider {

  Map<String, Object> get();
}
