package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * A class event listener of a fixed priority; a subclass overrides the onClassEvent it needs.
 * {@link #weak} registers it without keeping it alive.
 */
public abstract class ClassEventListenerAdapter implements ClassEventListener {

  private final int priority;

  /** This listener, held weakly: what to register where the registration must not keep it. */
  public final ClassEventListener weak = WeakUtil.weak(this);

  public ClassEventListenerAdapter() {
    this(PRIORITY_DEFAULT);
  }

  public ClassEventListenerAdapter(int priority) {
    this.priority = priority;
  }

  public void onClassEvent(int eventType, Class<?> klass) throws Exception {
  }

  public int priority() {
    return priority;
  }
}
