package org.zeroturnaround.javarebel.service;

/**
 * A {@link ServiceRequestListener} that does nothing until a subclass says otherwise.
 */
public abstract class ServiceRequestListenerAdapter implements ServiceRequestListener {

  private final int priority;

  /** This listener, held weakly: what to register where the registration must not keep it. */
  public final ServiceRequestListener weak = ServiceRequestUtil.weak(this);

  public ServiceRequestListenerAdapter(int priority) {
    this.priority = priority;
  }

  public void beforeRequest() throws Exception {
  }

  public void requestFinally() throws Exception {
  }

  public int priority() {
    return priority;
  }
}
