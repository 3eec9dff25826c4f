package org.zeroturnaround.javarebel.reporting.backend;

import java.io.IOException;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Initializes the backend before the first message, not when it is created; a failed init is
 * tried again with the next message.
 */
public class LazyInitMessageBackendDecorator implements MessageBackend {

  private final MessageBackend backend;
  private boolean initialized;

  public LazyInitMessageBackendDecorator(MessageBackend backend) {
    this.backend = backend;
  }

  public synchronized void init() throws IOException {
    if (!initialized) {
      backend.init();
      initialized = true;
    }
  }

  public void sendMessage(ReportMessage message) throws IOException {
    init();
    backend.sendMessage(message);
  }
}
