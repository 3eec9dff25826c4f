package org.zeroturnaround.javarebel.service;

/**
 * Told about each service request: a call that reaches the application other than as an HTTP
 * request of its servlet container (a remote EJB call, a request to a server the application runs
 * itself). {@link #beforeRequest} runs before the application handles it, {@link #requestFinally}
 * after.
 *
 * @see ServiceRequestIntegration
 */
public interface ServiceRequestListener {

  void beforeRequest() throws Exception;

  void requestFinally() throws Exception;

  /** Listeners of higher priority are told first. */
  int priority();
}
