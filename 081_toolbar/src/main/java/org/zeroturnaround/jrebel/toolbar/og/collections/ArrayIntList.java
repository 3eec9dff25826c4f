package org.zeroturnaround.jrebel.toolbar.og.collections;

import java.util.Arrays;

/**
 * A growing list of ints held in an array.
 */
public class ArrayIntList {

  private int[] data;
  private int size;

  public ArrayIntList() {
    this(8);
  }

  public ArrayIntList(int initialCapacity) {
    data = new int[initialCapacity];
  }

  public int size() {
    return size;
  }

  public boolean add(int element) {
    add(size, element);
    return true;
  }

  /** Inserts at the index, moving the elements from there on one up. */
  public void add(int index, int element) {
    if (index < 0 || index > size) {
      throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
    }
    if (size == data.length) {
      data = Arrays.copyOf(data, Math.max(8, data.length * 2));
    }
    System.arraycopy(data, index, data, index + 1, size - index);
    data[index] = element;
    size++;
  }

  public int[] toArray() {
    return Arrays.copyOf(data, size);
  }
}
