/*
 * Extracts the elements of a collection, or the keys, values and entry objects of a map, as arrays
 * for building snapshots. ArrayList and Vector are copied with toArray, and other collections are
 * iterated into an array sized up front. HashMap and Hashtable are read by reflection: the field
 * cache supplies the "table" field, and each bucket chain is followed through its "next" field.
 * Every other map, and a map whose reflective read throws one of the exceptions caught here, is
 * read by walking entrySet instead.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.snapshot;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.zeroturnaround.jrebel.toolbar.providers.session.objectsize.FieldCache;

public class CollectionSupport {


  /**
   * Parallel arrays where keys[i], values[i] and entries[i] come from the same map entry; size is
   * the key count.
   */
  public static class Entries {
    
    
    final Object[] keys;
    final Object[] values;
    final Object[] entries;
    final int size;

    
    public Entries(Object[] keys, Object[] values, Object[] entries) {
      this.keys = keys;
      this.values = values;
      this.entries = entries;
      // Keys and values must pair up one to one; the entries array is not checked against them.
      if (keys.length != values.length) throw new IllegalArgumentException("Non-matching key-value pairs!");
      this.size = keys.length;
    }
    
  }
  
  

  /**
   * The fieldCache argument is not used on this path.
   */
  public Object[] getChildren(Collection<?> xs, FieldCache fieldCache) throws IllegalArgumentException, IllegalAccessException {
    if (xs instanceof ArrayList || xs instanceof Vector) {
      return getChildrenToArray(xs);
    }
    return getChildrenFallback(xs);
  }

  private Object[] getChildrenSingleArray(Object xs, Field field) throws IllegalArgumentException, IllegalAccessException {
    return (Object[]) (field != null ? field.get(xs) : null);
  }
  
  

  private Object[] getChildrenToArray(Collection<?> xs) throws IllegalArgumentException, IllegalAccessException {
    return xs.toArray();
  }
  
  

  /**
   * The array is sized from size() before iterating, and the loop stops at that length, so a
   * collection that grows meanwhile cannot overflow it. If the collection shrinks, or a
   * ConcurrentModificationException stops the walk, the remaining slots stay null: size 5 with a
   * failure after 2 elements gives [a, b, null, null, null].
   */
  private Object[] getChildrenFallback(Collection<?> xs) {
    int length  = xs.size();
    Object[] children = new Object[length];
    int i = 0;
    try {
      for (Iterator<?> iter = xs.iterator(); iter.hasNext();) {
        if (i >= length)
          break;
        children[i++] = iter.next();
      }
    } catch (ConcurrentModificationException e) {
      // NOOP
    }
    return children;
  }
  
  
  

  /**
   * Input that is not a HashMap or Hashtable is cast to Map, so callers must pass a map. If
   * reading the table throws IllegalArgumentException or IllegalAccessException, the trace is
   * printed and the entrySet walk is used.
   */
  public Entries getEntries(Object xs, FieldCache fieldCache) {
    if (xs instanceof HashMap || xs instanceof Hashtable) {
      try {
        return getChildrenEntryTable(xs, fieldCache.getField(xs.getClass(), "table"), fieldCache);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
    return getChildrenFallback((Map<?,?>) xs);
  }
  
  
  
  private Entries getChildrenEntryTable(Object xs, Field field, FieldCache fieldCache) throws IllegalArgumentException,
    IllegalAccessException {

    Object[] table = (Object[]) field.get(xs);
    // A null table yields three empty arrays.
    if (table == null) return new Entries(new Object[0], new Object[0], new Object[0]);
    ArrayList<Object> keys = new ArrayList<Object>(table.length);
    ArrayList<Object> vals = new ArrayList<Object>(table.length);
    ArrayList<Object> entries = new ArrayList<Object>(table.length);
    // Each slot heads a chain of entries linked by their "next" field, and every node of every
    // chain is recorded, so the result follows table order rather than insertion order.
    for (Object entry : table) {
      while (entry != null) {
        try {
          keys.add(((Map.Entry<?, ?>) entry).getKey());
          vals.add(((Map.Entry<?, ?>) entry).getValue());
          entries.add(entry);
          entry = next(entry, fieldCache);
        } catch (SecurityException e) {
          e.printStackTrace();
          return getChildrenFallback((Map<?, ?>) xs);
        } catch (NoSuchFieldException e) {
          e.printStackTrace();
          return getChildrenFallback((Map<?, ?>) xs);
        }
      }
    }
    return new Entries(keys.toArray(), vals.toArray(), entries.toArray());
  }

  /**
   * Looks up "next" on the entry's own runtime class and makes it accessible on each call before
   * reading it.
   */
  private Object next(Object entry, FieldCache fieldCache) throws SecurityException, NoSuchFieldException,
      IllegalArgumentException, IllegalAccessException {
    Class<? extends Object> clazz = entry.getClass();
    Field fNext = fieldCache.getField(clazz, "next");
    fNext.setAccessible(true);
    return fNext.get(entry);
  }
  

  /**
   * Used for other map types and when reflection fails; the result follows the order of the map's
   * entrySet iterator.
   */
  private Entries getChildrenFallback(Map<?, ?> xs) {
    
    int size = xs.size();
    ArrayList<Object> keys = new ArrayList<Object>(size);
    ArrayList<Object> vals = new ArrayList<Object>(size);
    ArrayList<Object> entries = new ArrayList<Object>(size);
    for (Map.Entry<?, ?> entry : xs.entrySet()) {
      keys.add(entry.getKey());
      vals.add(entry.getValue());
      entries.add(entry);
    }
    return new Entries(keys.toArray(), vals.toArray(), entries.toArray());
  }
}
