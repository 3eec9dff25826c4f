package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Told when a message was delivered.
 */
public interface MessagingCallback {

  void callback(ReportMessage message);
}
