/*
 * Steps through a sequence of primitive int values one at a time, without boxing them.
 */
package org.zeroturnaround.jrebel.toolbar.og.collections;

public interface IntIterator {

    public boolean hasNext();

    public int next();

    public void remove();


}
