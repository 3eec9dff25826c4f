/*
 * Snapshot of a primitive array that keeps a copy of at most its first ten elements, the original
 * length and the identity hash, and prints as type[length]@hash.
 */
package org.zeroturnaround.jrebel.toolbar.og;

import java.lang.reflect.Array;

public class PARepr {
  
  private static final int ELEMENTS_TO_SHOW = 10;

  public final Object topElements;
  public final int identityHashCode;
  public final int origLength;
  
  public PARepr(Object array) {
    Class<?> t = array.getClass().getComponentType();
    this.origLength = Array.getLength(array);
    // For example, a 100-element int array keeps 10 elements, while a 3-element array keeps all 3.
    int length = Math.min(origLength, ELEMENTS_TO_SHOW);
    this.topElements = Array.newInstance(t, length);
    System.arraycopy(array, 0, topElements, 0, length);
    this.identityHashCode = System.identityHashCode(array);
  }
  
  public int getArrayLength() {
    // Gives the length of the kept copy, not origLength.
    return Array.getLength(topElements);
  }
  
  @Override
  public String toString() {
    return topElements.getClass().getComponentType().getName() + "[" + origLength + "]" + "@" 
      + Integer.toHexString(identityHashCode);
  }
}
