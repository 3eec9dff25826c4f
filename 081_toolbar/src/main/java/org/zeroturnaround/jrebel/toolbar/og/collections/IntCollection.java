/*
 * Declares a collection of primitive int values: membership, bulk add, remove and retain against
 * another IntCollection, iteration through IntIterator and copying out to int arrays, all without
 * boxing elements.
 */
package org.zeroturnaround.jrebel.toolbar.og.collections;

public interface IntCollection {


    public boolean add(int element);


    public boolean addAll(IntCollection collection);


    public void clear();


    public boolean contains(int element);


    public boolean containsAll(IntCollection collection);


    public boolean isEmpty();


    public IntIterator iterator();


    public boolean removeAll(IntCollection collection);


    public boolean removeElement(int element);


    public boolean retainAll(IntCollection collection);


    public int size();


    public int[] toArray();


    public int[] toArray(int[] elements);


}
