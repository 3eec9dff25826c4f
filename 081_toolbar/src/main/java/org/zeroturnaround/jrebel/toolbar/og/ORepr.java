package org.zeroturnaround.jrebel.toolbar.og;

/**
 * Stands for an object in the flat object graph: its class and identity, not the object itself.
 */
public class ORepr {

  public final Class<?> clazz;
  public final int identityHashCode;

  public ORepr(Class<?> clazz, int identityHashCode) {
    this.clazz = clazz;
    this.identityHashCode = identityHashCode;
  }

  public static ORepr of(Object o) {
    return new ORepr(o.getClass(), System.identityHashCode(o));
  }

  /** @return the class's full name and the identity */
  public String toLongString() {
    return clazz.getName() + "@" + Integer.toHexString(identityHashCode);
  }

  @Override
  public String toString() {
    return clazz.getSimpleName() + "@" + Integer.toHexString(identityHashCode);
  }
}
