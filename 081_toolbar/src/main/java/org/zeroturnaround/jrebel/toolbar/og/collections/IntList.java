/*
 * Adds positional operations to the int collection: inserting, reading, replacing and removing at
 * an index, searching from either end, list iterators and index-range views. Removal by position
 * is named removeElementAt because a remove(int) overload could not tell an index from a value.
 */
package org.zeroturnaround.jrebel.toolbar.og.collections;

public interface IntList extends IntCollection {


    public boolean add(int element);


    public void add(int index, int element);


    public boolean addAll(int index, IntCollection collection);


    public boolean equals(Object object);


    public int get(int index);


    public int hashCode();


    public int indexOf(int element);


    public IntIterator iterator();


    public int lastIndexOf(int element);


    public IntListIterator listIterator();


    public IntListIterator listIterator(int index);


    public int removeElementAt(int index);


    public int set(int index, int element);


    public IntList subList(int fromIndex, int toIndex);


}
