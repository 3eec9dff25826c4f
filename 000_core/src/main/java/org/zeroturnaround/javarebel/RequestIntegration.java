package org.zeroturnaround.javarebel;

/**
 * Keeps the {@link RequestListener}s and tells them about the requests that the container
 * integration hands over.
 */
public interface RequestIntegration {

  /** Adds a listener told about every request. */
  void addRequestListener(RequestListener listener);

  /** Adds a listener told only about the requests of the given application context. */
  void addRequestListener(Object context, RequestListener listener);

  void removeRequestListener(RequestListener listener);

  /**
   * Tells the listeners about a request that the container is about to hand to the application
   * of the given context.
   *
   * @return true when a listener answered the request, so the container must not pass it on
   */
  boolean fireRawRequest(Object context, Object request, Object response);

  void fireBeforeRequest();

  void fireRequestFinally();
}
