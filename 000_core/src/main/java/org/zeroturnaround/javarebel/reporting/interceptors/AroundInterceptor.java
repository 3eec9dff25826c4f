package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * An interceptor that acts once the message has been sent, e.g. to clear the figures it reported.
 */
public abstract class AroundInterceptor implements MessageInterceptor {

  public final void callback(ReportMessage message) {
    afterSending(message);
  }

  protected void afterSending(ReportMessage message) {
  }
}
