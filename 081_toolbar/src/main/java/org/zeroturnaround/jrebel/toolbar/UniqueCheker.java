/*
 * Tracks which objects a graph walk has already seen, using a chained hash table that stores
 * System.identityHashCode values instead of the objects themselves. check() returns true on a
 * repeat and counts it in dup. Otherwise it inserts the key and doubles the table once the entry
 * count reaches 75% of capacity. An instance has no synchronization, so each walk uses its own.
 */
package org.zeroturnaround.jrebel.toolbar;

/**
 * Fast hashtable based object visited check
 */
public class UniqueCheker {

  static final int DEFAULT_INITIAL_CAPACITY = 128;

  static final int MAXIMUM_CAPACITY = 1 << 30;

  static final float DEFAULT_LOAD_FACTOR = 0.75f;

  /**
   * Length is always a power of two (128, doubled on each resize), which indexFor relies on.
   */
  transient Entry[] table;

  transient int size;

  int threshold;

  /**
   * Number of check() calls that found their key already present.
   */
  transient int dup = 0;

  final float loadFactor;

  public UniqueCheker() {
    loadFactor = DEFAULT_LOAD_FACTOR;
    threshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
    table = new Entry[DEFAULT_INITIAL_CAPACITY];
  }

  private static class Entry {

    final long key;

    Entry next;

    Entry(long k, Entry n) {
      next = n;
      key = k;
    }

  }

  /**
   * Masks the low bits. Example: key 300 with length 128 gives 300 & 127 = 44.
   */
  private static int indexFor(long h, int length) {
    return (int) (h & (length - 1));
  }

  public final int size() {
    return size;
  }

  public final int dup() {
    return dup;
  }

  /**
   * Two objects with equal identity hash codes share one key here, so the second one reports as
   * already seen.
   */
  public final boolean check(Object o) {
    final long key = System.identityHashCode(o);
    final int bucketIndex = indexFor(key, table.length);
    final Entry start = table[bucketIndex];
    for (Entry e = start; e != null; e = e.next) {
      if (e.key == key) {
        dup++;
        return true;
      }
    }
    table[bucketIndex] = new Entry(key, start);
    // Compares before incrementing. With the starting threshold 96, inserting the 97th key resizes
    // to 256 buckets and sets the threshold to 192.
    if (size++ >= threshold) {
      resize(2 * table.length);
    }
    return false;
  }

  private final void resize(int newCapacity) {
    final Entry[] oldTable = table;
    final int oldCapacity = oldTable.length;
    // At the maximum capacity the threshold is raised to Integer.MAX_VALUE, so no further resize
    // happens.
    if (oldCapacity == MAXIMUM_CAPACITY) {
      threshold = Integer.MAX_VALUE;
      return;
    }

    final Entry[] newTable = new Entry[newCapacity];
    final Entry[] src = oldTable;
    for (int j = 0; j < src.length; j++) {
      Entry e = src[j];
      if (e != null) {
        do {
          Entry next = e.next;
          int i = indexFor(e.key, newCapacity);
          // Each entry is pushed onto the head of its new bucket, which reverses chain order. That
          // is harmless because check() scans the whole chain.
          e.next = newTable[i];
          newTable[i] = e;
          e = next;
        } while (e != null);
      }
    }
    table = newTable;
    threshold = (int) (newCapacity * loadFactor);
  }

}
