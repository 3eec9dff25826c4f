package org.zeroturnaround.jrebel.apache.commons.lang3.builder;

/**
 * Single-method contract: build() returns the object as configured so far.
 */
public interface Builder<T> {
  /**
   * Creates an instance of the class being built,
   * as configured by this {@link Builder}.
   *
   * @return a new built instance of the class created by this {@link Builder}
   */
  T build();
}
