/*
 * Contract for a holder whose value of type T can be read and replaced.
 */
package org.zeroturnaround.jrebel.apache.commons.lang3.mutable;

public interface Mutable<T> {
  T getValue();
  void setValue(T value);
}
