package org.zeroturnaround.jrebel.toolbar.providers.session.snapshot;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Hash map with no boxing for integer keys and smaller overhead
 */
public final class LowMemoryOverheadHashMap<Entry extends LowMemoryOverheadHashMap.IEntry> {

  protected static final Logger logger = LoggerFactory.getLogger("XRebel");
  
  /**
   * The default initial capacity - MUST be a power of two.
   */
  public static final int DEFAULT_INITIAL_CAPACITY = 1024;
  
  /**
   * The maximum capacity.
   * MUST be a power of two <= 1<<30.
   */
  static final int MAXIMUM_CAPACITY = 1 << 30;
  
  /**
   * The default load factor.
   */
  static final float DEFAULT_LOAD_FACTOR = 1.0f;
  
  /**
   * The table, resized as necessary. Length MUST Always be a power of two.
   */
  transient Object[] table;
  
  /**
   * The number of key-value mappings contained in this map.
   */
  transient int size = 0;
  
  /**
   * The next size value at which to resize (capacity * load factor).
   */
  int threshold;
  
  /**
   * The load factor for the hash table.
   */
  final float loadFactor;
  
  public LowMemoryOverheadHashMap() {
    this(DEFAULT_INITIAL_CAPACITY);
  }
  
  /**
   * initialCapacity must be a power of two because indexFor masks with length - 1. With load
   * factor 1, a capacity of 1024 gives a threshold of 1024.
   */
  public LowMemoryOverheadHashMap(int initialCapacity) {
    loadFactor = DEFAULT_LOAD_FACTOR;
    threshold = (int) (initialCapacity * DEFAULT_LOAD_FACTOR);
    table = new Object[initialCapacity];
  }
  
  /**
   * The initializer stops at the first non-empty bucket. next() follows the chain, then moves on
   * to the next non-empty bucket.
   */
  public Iterator<Entry> iterator() {
    return new Iterator<Entry>() {
      private int index;
      private Object next;
      {
        Object[] t = table;
        index = 0;
        while (index < t.length && (next = t[index++]) == null);
      }

      public boolean hasNext() {
        return next != null;
      }

      public Entry next() {
        Entry e = (Entry) next;
        if (e == null) { 
          throw new NoSuchElementException();
        }
        
        if ((next = e.next()) == null) {
          Object[] t = table;
          while (index < t.length && (next = t[index++]) == null);
        }
        
        return e;
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }
  
  /**
   * Returns index for hash code h.
   */
  private int indexFor(int h, int length) {
    // Equals h * -254 with int overflow, masked to the low bits. For h = 1 and length 1024: -254 &
    // 1023 = 770.
    return ((h << 1) - (h << 8)) & (length - 1);
  }
  
  public int getSize() {
    return size;
  }
  
  public int getTableLength() {
    return table.length;
  }
  
  /**
   * Returns linked list for given hash.
   */
  public Entry get(int hash) {
    return (Entry) table[indexFor(hash, table.length)];
  }
  
  /**
   * Returns the entry with the given key, or null.
   */
  public Entry getMatching(int key) {
    for (IEntry e = get(key); e != null; e = e.next()) {
      if (e.key() == key) {
        return (Entry) e;
      }
    }
    return null;
  }
  
  /**
   * Remove element from list
   */
  public Entry remove(int hash) {
    // Only the first entry with a matching key is unlinked.
    int idx = indexFor(hash, table.length);
    Entry e = (Entry) table[idx];
    
    Entry p = null;
    while (e != null) {
      if (e.key() == hash) {
        if (p != null) { 
          p.setNext(e.next());
        } else {
          table[idx] = e.next();
        }
        size--;
        return e;
      }
      p = e;
      e = (Entry) e.next();
    }
    return null;
  }
  
  /**
   * Add element to head of its bucket list.
   */
  public void put(Entry entry) {
    // Duplicates are not checked. An earlier entry with the same key stays behind the new one and
    // both are counted in size.
    int bucketIndex = indexFor(entry.key(), table.length);
    entry.setNext(table[bucketIndex]);
    table[bucketIndex] = entry;
    
    // The post-increment compares the old size, so with threshold 1024 it is the 1025th put that
    // doubles the table to 2048.
    if (size++ >= threshold) {
      resize(2 * table.length);
    }
  }
  
  /**
   * Rehashes the contents of this map into a new array with a
   * larger capacity.  This method is called automatically when the
   * number of keys in this map reaches its threshold.
   */
  private final void resize(int newCapacity) {
    // At maximum capacity the table stops growing. A threshold of MAX_VALUE stops further
    // attempts, and chains just get longer.
    if (table.length == MAXIMUM_CAPACITY) {
      threshold = Integer.MAX_VALUE;
      return;
    }
    
    Object[] newTable = new Object[newCapacity];
    Object[] src = table;
    
    for (int j = 0; j < src.length; j++) {
      IEntry e = (IEntry) src[j];
      if (e != null) {
        // Entries are relinked, not copied, so each chain's order is reversed in its new bucket.
        do {
          IEntry next = e.next();
          int i = indexFor(e.key(), newCapacity);
          e.setNext(newTable[i]);
          newTable[i] = e;
          e = next;
        } while (e != null);
      }
    }
    table = newTable;
    threshold = (int) (newCapacity * loadFactor);
  }
  
  public interface IEntry {
    public int key();
    public IEntry next();
    public void setNext(Object entry);
  }
}
