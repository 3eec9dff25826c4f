package org.zeroturnaround.jrebel.websphere.microprofile;

/**
 * Added to instrumented ConfigSource-s so that PollingDynamicConfigSource can check
 * whether the source is monitored for changes.
 */
public interface JrConfigSource {

  /**
   * Implementations may return false when no file is actually being monitored behind the source.
   */
  boolean isJrConfigSource();
}
