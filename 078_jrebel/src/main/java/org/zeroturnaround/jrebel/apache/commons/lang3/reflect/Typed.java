/*
 * Contract for objects that report a java.lang.reflect.Type through getType.
 */
package org.zeroturnaround.jrebel.apache.commons.lang3.reflect;

import java.lang.reflect.Type;

public interface Typed<T> {
  Type getType();
}
