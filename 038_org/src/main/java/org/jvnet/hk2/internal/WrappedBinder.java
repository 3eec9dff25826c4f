package org.jvnet.hk2.internal;

import org.glassfish.hk2.api.DynamicConfiguration;
import org.glassfish.hk2.utilities.Binder;
import org.zeroturnaround.jrebel.hk2.utils.BinderContextUtils;

/**
 * A binder that makes itself the current binder while it binds, so the descriptors it adds are
 * known to come from it.
 */
public class WrappedBinder implements Binder {

  private final Binder binder;

  private WrappedBinder(Binder binder) {
    this.binder = binder;
  }

  public static Binder wrap(Binder binder) {
    return new WrappedBinder(binder);
  }

  public void bind(DynamicConfiguration config) {
    BinderContextUtils.setCurrentBinder(binder);
    binder.bind(config);
  }
}
