/*
 * Graph representation that keeps only an object's class and identity hash code.
 */
package org.zeroturnaround.jrebel.toolbar.og;

public class NARepr extends ORepr {
  public NARepr(Class<?> clazz, int identityHashCode) {
    super(clazz, identityHashCode);
  }
  public NARepr(Object child) {
    this(child.getClass(), System.identityHashCode(child));
  }
}
