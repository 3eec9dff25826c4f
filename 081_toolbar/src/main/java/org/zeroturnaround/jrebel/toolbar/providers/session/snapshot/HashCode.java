package org.zeroturnaround.jrebel.toolbar.providers.session.snapshot;

/**
 * A reference to a snapshot node by its object's identity hash code.
 */
public final class HashCode {

  public final int value;

  private HashCode(int value) {
    this.value = value;
  }

  public static HashCode valueOf(int value) {
    return new HashCode(value);
  }

  public static HashCode of(Object o) {
    return valueOf(System.identityHashCode(o));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof HashCode && ((HashCode) o).value == value;
  }

  @Override
  public int hashCode() {
    return value;
  }

  @Override
  public String toString() {
    return "#" + Integer.toHexString(value);
  }
}
