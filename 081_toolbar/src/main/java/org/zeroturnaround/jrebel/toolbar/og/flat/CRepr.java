/*
 * Stands in for a folded list-like collection in the flat graph: elems holds the stack indices of
 * its elements in list order. After a diff against an older snapshot it also keeps how many old
 * elements had no match and their total size, which it exposes as one synthetic child edge.
 */
package org.zeroturnaround.jrebel.toolbar.og.flat;

import org.zeroturnaround.jrebel.toolbar.og.ICollectionRepr;
import org.zeroturnaround.jrebel.toolbar.og.ORepr;
import org.zeroturnaround.jrebel.toolbar.og.oop.ANode;
import org.zeroturnaround.jrebel.toolbar.og.oop.Edge;
import org.zeroturnaround.jrebel.toolbar.og.oop.Leaf;
import org.zeroturnaround.jrebel.toolbar.og.oop.MetaRepr;

public class CRepr extends ORepr implements ICollectionRepr {
    
    /**
     * Display cap checked by the ArrayList and LinkedList collectors; at Integer.MAX_VALUE - 1 it
     * does not limit any real list.
     */
    public static final int ELEMENTS_TO_SHOW = Integer.MAX_VALUE - 1;


    public final int[] elems;
    public int removedElementsCount;
    public long removedElementsSize;

    public CRepr(Class<?> clazz, int identityHashCode, int[] elems) {
        super(clazz, identityHashCode);
        this.elems = elems;
    }


    /**
     * Gives no edge when nothing was removed, so unchanged collections get no extra child;
     * otherwise the edge carries the negated removed size, e.g. 3 removed elements totalling 240
     * give a count of 3 in the label and a size of -240.
     */
    @Override
    public Edge getRemovedElements(ANode parent) {
        if (removedElementsCount == 0) return null;
        Leaf node = new Leaf(Integer.MAX_VALUE, parent, 0, new MetaRepr("Removed Elements (" + removedElementsCount + ")"));
        Edge edge = new Edge(node, "Removed Elements", -removedElementsSize, Integer.MAX_VALUE);
        return edge;
    }

    @Override
    public void addRemovedElements(int count, long size)
    {
        // Overwrites earlier values rather than adding to them, so only the most recent diff is
        // kept.
        removedElementsCount = count;
        removedElementsSize = size;
    }


}
