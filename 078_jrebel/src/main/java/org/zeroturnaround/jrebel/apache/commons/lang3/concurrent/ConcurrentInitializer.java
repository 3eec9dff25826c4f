/*
 * Contract supplying a value of type T, reporting failure through ConcurrentException.
 */
package org.zeroturnaround.jrebel.apache.commons.lang3.concurrent;

public interface ConcurrentInitializer<T> {
  T get() throws ConcurrentException;
}
