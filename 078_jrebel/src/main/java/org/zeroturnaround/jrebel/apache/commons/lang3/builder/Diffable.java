/*
 * Contract for comparing an object with another of type T, producing a DiffResult.
 */
package org.zeroturnaround.jrebel.apache.commons.lang3.builder;

public interface Diffable<T> {
  DiffResult diff(T obj);
}
