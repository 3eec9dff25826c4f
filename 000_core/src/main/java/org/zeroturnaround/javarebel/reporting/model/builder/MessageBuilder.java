package org.zeroturnaround.javarebel.reporting.model.builder;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Builds a message when it is about to be sent, so it carries the values of that moment.
 */
public interface MessageBuilder {

  ReportMessage build();
}
