package org.zeroturnaround.javarebel.reporting.backend;

import java.io.IOException;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Delivers report messages.
 */
public interface MessageBackend {

  void init() throws IOException;

  void sendMessage(ReportMessage message) throws IOException;
}
