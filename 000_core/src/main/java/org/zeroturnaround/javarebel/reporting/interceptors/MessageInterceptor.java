package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.MessagingCallback;

/**
 * Hooks a report's sending; handed to the {@code Metrics} with the message (e.g. to
 * {@code sendStatsMessage}), it is told when the message was delivered.
 */
public interface MessageInterceptor extends MessagingCallback {
}
