package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * A request listener of a fixed priority that does nothing; a subclass overrides what it needs.
 * {@link #weak} registers it without keeping it alive.
 */
public abstract class RequestListenerAdapter implements RequestListener {

  private final int priority;

  /** This listener, held weakly: what to register where the registration must not keep it. */
  public final RequestListener weak = WeakUtil.weakRL(this);

  public RequestListenerAdapter() {
    this(0);
  }

  public RequestListenerAdapter(int priority) {
    this.priority = priority;
  }

  public boolean rawRequest(Object context, Object request, Object response) throws Exception {
    return false;
  }

  public void beforeRequest() throws Exception {
  }

  public void requestFinally() throws Exception {
  }

  public int priority() {
    return priority;
  }
}
