package org.zeroturnaround.jrebel.toolbar.og.size;

/**
 * Both implementations count only the object itself, not the objects it references.
 */
public interface SizeOf {

  /**
   * Get an object's memory size
   * @param o object to be examined
   * @return object's size in bytes
   */
  long sizeOf(Object o);

}
