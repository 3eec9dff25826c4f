/*
 * Collects debugger session data from the DI and exposes it as a metrics source. Session counts
 * and remote session totals go to DebuggerSessionCounter, and roundtrip times go to
 * DebuggerStatsStore. getProperties merges both into one map. The interceptor it hands out clears
 * both stores after a report is sent, so each report covers only what happened since the previous
 * one.
 */
package org.zeroturnaround.jrebel.ide.debugger.metrics;

import com.talnolio.jdi.util.DebuggerReporting;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.DebuggerMetricsSourceProvider;
import org.zeroturnaround.jrebel.client.metrics.MetricsSource;

/**
 * This class is responsible for getting the info from the DI
 * and export it, so that metrics clients can accept it.
 */
public class DebuggerReportingImpl implements DebuggerReporting, MetricsSource {
  private static final Log log = Log.getInstance(DebuggerReportingImpl.class);
  private final DebuggerSessionCounter debugSessionCounter = new DebuggerSessionCounter();
  private final DebuggerStatsStore debuggerStatsStore = new DebuggerStatsStore();

  public DebuggerReportingImpl() {
    // Registers itself with the provider as soon as it is built, so callers do not have to wire it
    // up as a metrics source.
    DebuggerMetricsSourceProvider.set(this);
  }

  @Override
  public void registerRemoteSession(Long requestRoundTripTime) {
    debugSessionCounter.increaseRemoteSessionCount();
    // A null roundtrip time still counts the session but adds no sample to the mean and max.
    if (requestRoundTripTime != null) {
      debuggerStatsStore.storeRequestRoundtripTime(requestRoundTripTime);
    }
  }

  @Override
  public void registerRemoteSessionEnd(long sessionTimeMillis, int numberOfRequests) {
    debugSessionCounter.addRemoteSessionEndMeters(sessionTimeMillis, numberOfRequests);
  }

  @Override
  public void registerLocalSession() {
    debugSessionCounter.increaseLocalSessionCount();
  }

  @Override
  public Map<String, Object> getProperties() {
    Map<String, Object> props = new LinkedHashMap<>();
    // The two key sets differ, so nothing is overwritten; insertion order puts the session counts
    // before the roundtrip stats.
    props.putAll(debugSessionCounter.getProps());
    props.putAll(debuggerStatsStore.getProps());
    return props;
  }

  @Override
  public MessageInterceptor getInterceptor() {
    return new AroundInterceptor() {
      @Override
      protected void afterSending(ReportMessage m) {
        log.trace("DebuggerReporting callback");
        debugSessionCounter.reset();
        debuggerStatsStore.cleanStats();
      }
    };
  }
}
