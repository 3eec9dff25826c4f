package org.zeroturnaround.javarebel.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An Enumeration over the elements of an Iterator.
 */
public class IteratorEnumeration<E> implements Enumeration<E> {

  private final Iterator<E> iterator;

  public IteratorEnumeration(Iterator<E> iterator) {
    this.iterator = iterator;
  }

  public boolean hasMoreElements() {
    return iterator.hasNext();
  }

  public E nextElement() {
    return iterator.next();
  }
}
