/*
 * Maps int keys to int stack indices on top of LowMemoryOverheadHashMap, storing one Entry object
 * per mapping with no boxed keys or values. Lookups and removals return -1 for a missing key, so a
 * stored value of -1 cannot be told apart from absence. The diff visitor keys it by identity hash
 * code to match unnamed collection elements.
 */
package org.zeroturnaround.jrebel.toolbar.og.flat;

import java.util.Iterator;

import org.zeroturnaround.jrebel.toolbar.providers.session.snapshot.LowMemoryOverheadHashMap;

public final class Index implements Iterable<Index.Entry> {
    private final LowMemoryOverheadHashMap<Index.Entry> table;

    public Index()
    {
        table = new LowMemoryOverheadHashMap<Index.Entry>();
    }

    public Index(int initialCapacity)
    {
        table = new LowMemoryOverheadHashMap<Index.Entry>(initialCapacity);
    }

    /**
     * Each entry carries its own next reference, set through setNext, so the hash map can chain
     * entries of one bucket through them.
     */
    public static final class Entry implements LowMemoryOverheadHashMap.IEntry {
        private final int key;
        private final int value;
        private LowMemoryOverheadHashMap.IEntry next;

        public Entry(int key, int index) {
            this.key = key;
            this.value = index;
        }

        public int getIndex() {
            return value;
        }

        public int key() {
            return key;
        }

        public LowMemoryOverheadHashMap.IEntry next() {
            return next;
        }

        public void setNext(Object next) {
            this.next = (LowMemoryOverheadHashMap.IEntry) next;
        }
    }

    public Iterator<Index.Entry> iterator() {
        return table.iterator();
    }

    public void put(int key, int value) {
        table.put(new Entry(key, value));
    }

    public int get(int key)
    {
        Entry entry = table.getMatching(key);
        return entry != null ? entry.value : -1;
    }

    public int remove(int key) {
        Entry entry = table.remove(key);
        return entry != null ? entry.value : -1;
    }

    public int size()
    {
        return table.getSize();
    }
}
