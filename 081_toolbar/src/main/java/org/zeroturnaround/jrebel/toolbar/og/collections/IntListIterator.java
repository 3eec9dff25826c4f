package org.zeroturnaround.jrebel.toolbar.og.collections;

/**
 * An iterator over the ints of an {@link IntList}.
 */
public interface IntListIterator extends IntIterator {
}
