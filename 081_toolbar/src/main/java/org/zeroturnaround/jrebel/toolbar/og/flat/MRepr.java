/*
 * Stands in for a folded HashMap or Hashtable: elems holds entry indices and names holds the key
 * strings at the same positions, sorted by key string. After a diff it keeps the count and total
 * size of old entries with no match and shows them as one synthetic child edge with negated size.
 */
package org.zeroturnaround.jrebel.toolbar.og.flat;

import org.zeroturnaround.jrebel.toolbar.og.ICollectionRepr;
import org.zeroturnaround.jrebel.toolbar.og.ORepr;
import org.zeroturnaround.jrebel.toolbar.og.oop.ANode;
import org.zeroturnaround.jrebel.toolbar.og.oop.Edge;
import org.zeroturnaround.jrebel.toolbar.og.oop.Leaf;
import org.zeroturnaround.jrebel.toolbar.og.oop.MetaRepr;

public class MRepr extends ORepr implements ICollectionRepr {
    /**
     * Cap on entries collected by the map collector; at Integer.MAX_VALUE - 1 it does not limit
     * any real map.
     */
    public static final int ELEMENTS_TO_SHOW = Integer.MAX_VALUE - 1;

    final public int[] elems;
    final public String[] names;
    public int removedElementsCount;
    public long removedElementsSize;

    public MRepr(Class<?> clazz, int identityHashCode, int[] elems, String[] names) {
        super(clazz, identityHashCode);
        this.elems = elems;
        this.names = names;
    }

    @Override
    public Edge getRemovedElements(ANode parent) {
        if (removedElementsCount == 0) return null;
        Leaf node = new Leaf(Integer.MAX_VALUE, parent, 0, new MetaRepr("Removed Elements (" + removedElementsCount + ")"));
        Edge edge = new Edge(node, "Removed Elements", -removedElementsSize, Integer.MAX_VALUE);
        return edge;
    }

    @Override
    public void addRemovedElements(int count, long size) {
        // Overwrites rather than adds, so only the latest diff's removed entries are kept.
        this.removedElementsCount = count;
        this.removedElementsSize = size;
    }


}
