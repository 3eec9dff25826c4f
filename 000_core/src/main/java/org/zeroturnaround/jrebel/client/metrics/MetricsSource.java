package org.zeroturnaround.jrebel.client.metrics;

import java.util.Map;

import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;

/**
 * A source of figures for the IDE's usage report, with the interceptor that clears them once the
 * report has been sent.
 */
public interface MetricsSource {

  Map<String, Object> getProperties();

  MessageInterceptor getInterceptor();
}
