package org.jvnet.hk2.internal;

/**
 * SystemDescriptor with a settable reified flag (SystemDescriptorCBP).
 */
public interface JrSystemDescriptor {
  void setReified(boolean isReified);
}
