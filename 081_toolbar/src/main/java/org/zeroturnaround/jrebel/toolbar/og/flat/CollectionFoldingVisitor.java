/*
 * Rewrites generic object nodes of HashMap, Hashtable, ArrayList and LinkedList in a flat
 * object-graph stack into folded collection nodes whose children are the elements themselves
 * rather than internal tables, arrays or link chains. visitNode does all the work for each node,
 * while the edge callbacks do nothing. Map entries reached here are first folded to their value,
 * so collections stored as map values also get rewritten. The collectors reparent each element to
 * the collection node in stack.parents, and the map collector also retypes each entry node as a
 * key/value entry and turns its next reference into a link.
 */
package org.zeroturnaround.jrebel.toolbar.og.flat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.zeroturnaround.jrebel.toolbar.og.ORepr;
import org.zeroturnaround.jrebel.toolbar.og.Pair;
import org.zeroturnaround.jrebel.toolbar.og.collections.ArrayIntList;

public class CollectionFoldingVisitor implements OGStackVisitor {

    @Override
    public void visitNode(OGStack stack, int nodeIndex) {

        Object repr = stack.objects[nodeIndex];
        // A map entry whose key is a string folds to its value; that value node is visited here
        // too, so a collection stored as a map value is rewritten as well.
        if (repr instanceof MERepr) {
            MERepr mrepr = (MERepr) repr;
            int vi = mrepr.foldEntryToValue(stack, nodeIndex);
            if (vi > -1) visitNode(stack, vi);
        }
        // Only reprs whose class is exactly ORepr go on, so nodes already replaced by CRepr or
        // MRepr (which extend ORepr) are left alone and a second visit changes nothing.
        if (repr == null || ORepr.class != repr.getClass()) return;

        ORepr orepr = (ORepr) repr;

        // Matching uses the exact runtime class, so subclasses such as LinkedHashMap keep their
        // generic form.
        if (HashMap.class == orepr.clazz || Hashtable.class == orepr.clazz) {
            Pair<int[], String[]> result = collectMapElements(stack, nodeIndex);
            stack.objects[nodeIndex] = new MRepr(orepr.clazz, orepr.identityHashCode, result.a, result.b);
        }
        else if (orepr.clazz == ArrayList.class) {

            int[] elems = collectArrayListElements(stack, nodeIndex);
            stack.objects[nodeIndex] = new CRepr(orepr.clazz, orepr.identityHashCode, elems);

        }
        else if (orepr.clazz == LinkedList.class) {

            int[] topElems;
            // Two field layouts are handled: a first/next/item chain ending at a negative index,
            // and a circular header/next/element chain with a sentinel header; the presence of a
            // first edge picks the layout.
            if (stack.hasChildEdge(nodeIndex, "first")) {
                topElems = collectLinkedListElements(stack, nodeIndex, "first", "next", "item");
            }
            else {
                topElems = collectLinkedListElements(stack, nodeIndex, "header", "next", "element");
            }

            stack.objects[nodeIndex] = new CRepr(orepr.clazz, orepr.identityHashCode, topElems);
        }
    }


    @Override
    public void visitNodeAfterEdges(OGStack stack, int nodeIndex) {

    }

    @Override
    public void visitEdge(OGStack stack, int nodeIndex, int edgeIndex) {
        // ignore all children, we will deal with them in visitNode()
    }

    /**
     * Walks every bucket of the map's table array and each bucket's chain of entries, returning
     * entry indices and their key strings as two parallel arrays sorted by key string. Example:
     * entries keyed "b" then "a" give names [a, b] with the entry indices in the same order. A map
     * without a table edge yields two empty arrays.
     */
    private static Pair<int[], String[]> collectMapElements(OGStack stack, int index) {

        ArrayIntList edges = new ArrayIntList(8);

        List<String> edgeNames = new ArrayList<String>(8);

        int eLast = -1;

        // find table
        int idTable = stack.getChildEdge(index, "table");
        int[] entries = idTable > -1 ? stack.edges[idTable] : new int[0];
        buckets:
        for (int i = 0; i < entries.length; i++) {
            int idEdge = entries[i];
            while (idEdge > -1) {

                eLast++;

                int idKey = stack.getChildEdge(idEdge, "key");

                int idValue = stack.getChildEdge(idEdge, "value");
                // An entry's size is its value size plus its key size when the key is an object
                // node; a primitive key adds nothing.
                long entrySize = 0;
                int sortedIdx;
                if (idValue > -1) {
                    entrySize += stack.sizes[idValue];
                }
                if (idKey > -1) {
                    String r1 = NRepr.toString(stack.objects[idKey], stack, idKey);

                    sortedIdx = insertSorted(edgeNames, r1);
                    entrySize += stack.sizes[idKey];
                }
                else {
                    // A negative key index refers to a primitive, whose text becomes the entry's
                    // name.
                    String r1 = NRepr.toString(stack.getPrimitive(idKey), stack, idKey);

                    sortedIdx = insertSorted(edgeNames, r1);
                    Object linkPerhaps = stack.getPrimitive(idKey);
                    idKey = NRepr.resolveLinkIdx(linkPerhaps, stack);

                }

                // Entry and key name are inserted at the same sorted position, so edges and
                // edgeNames stay aligned index by index.
                edges.add(sortedIdx, idEdge);
                stack.parents[idEdge] = index;


                // The entry node becomes the shared key/value entry repr and its size becomes the
                // entry total, so later display and diff code treat it as one map entry.
                stack.objects[idEdge] = MERepr.USUAL;
                stack.sizes[idEdge] = entrySize;

                // stop collecting once the display limit is reached
                if (eLast == MRepr.ELEMENTS_TO_SHOW - 1) break buckets;

                // Finds the entry's next edge, replaces a direct reference to the following entry
                // with a link primitive and continues the chain from that entry; a negative next
                // index ends the bucket.
                int newIdEdge = -1;
                if (stack.edgeNames[idEdge] != null) {
                    for (int j = 0; j < stack.edgeNames[idEdge].length; j++) {
                        if ("next".equals(stack.edgeNames[idEdge][j])) {
                            newIdEdge = stack.edges[idEdge][j];
                            if (newIdEdge > -1 && !(stack.objects[newIdEdge] instanceof OLink)) {
                                stack.edges[idEdge][j] = stack.addPrimitive(new OLink(newIdEdge));
                            }
                            break;
                        }
                    }
                }

                idEdge = newIdEdge;
            }


        }



        return Pair.of(edges.toArray(), edgeNames.toArray(new String[edgeNames.size()]));
    }

    /**
     * Linear insertion into an already sorted list: y goes before the first strictly greater name,
     * so equal names land after existing ones. Example: inserting "b" into [a, c] returns 1,
     * inserting "c" returns 2. Returns the insertion position.
     */
    private static int insertSorted(List<String> xs, String y) {

        int i = 0;
        for (; i < xs.size(); i++) {
            String name = xs.get(i);


            if (y.compareTo(name) < 0) {
                break;
            }
        }
        xs.add(i, y);
        return i;
    }



    /**
     * True only for an ORepr whose class is exactly HashMap or Hashtable; null and any other
     * object leave clazz null and give false.
     */
    public static boolean isFoldableMapRepr(Object o) {

        Class<?> clazz = null;
        if (o instanceof ORepr) {
            clazz = ((ORepr) o).clazz;
        }

        return HashMap.class == clazz || Hashtable.class == clazz;

    }

    // edges.size() may be 10, but only holds 1 element
    private static int[] collectArrayListElements(OGStack stack, int index) {

        // Takes elements from the backing elementData array, limited to the smallest of the size
        // field, the array length and the display cap, because the array's capacity can exceed the
        // list size. Example: capacity 10 with size 1 yields one element. Expects both elementData
        // and size edges, with the size primitive an Integer; negative slots are copied as they
        // are without reparenting.
        int idTable = stack.getChildEdge(index, "elementData");

        int idSize = stack.getChildEdge(index, "size");

        Integer iSize = (Integer) stack.getPrimitive(idSize);

        int eLast = -1;

        // find table
        int[] entries = stack.edges[idTable];

        int size = Math.min(Math.min(CRepr.ELEMENTS_TO_SHOW, iSize), entries.length);

        int[] edges = new int[size];
        for (int i = 0; i < size; i++) {
            int elem = entries[i];

            if (elem > -1) {
                stack.parents[elem] = index;
            }
            eLast++;

            edges[eLast] = elem;

        }
        return edges;
    }



    /**
     * Follows the entry chain from the list node, reparenting and collecting each entry's element
     * in order. In the header layout the sentinel is skipped and the walk stops on returning to
     * the first visited entry; in the first layout headerId stays -1 and the walk stops at a
     * negative next index. Negative element indices are still added so list positions are kept.
     */
    private static int[] collectLinkedListElements(OGStack stack, int index, String first, String next, String elem) {

        int idEntry = stack.getChildEdgeResolveLink(index, first);

        int headerId = -1; // equals will never match

        if (first.equals("header")) {

            headerId = idEntry;
        }

        int eLast = -1;

        int firstId = -1;

        ArrayIntList edges = new ArrayIntList();
        while (idEntry > -1) {

            if (firstId == -1) {
                firstId = idEntry;
            }
            else {
                // Reaching the first visited entry again means the walk has gone round a circular
                // list.
                if (idEntry == firstId) break;
            }

            if (idEntry != headerId) {

                int idElem = stack.getChildEdge(idEntry, elem);


                if (idElem > -1) {
                    stack.parents[idElem] = index;
                }

                edges.add(idElem);

                eLast++;

                // stop collecting once the display limit is reached
                if (eLast == CRepr.ELEMENTS_TO_SHOW - 1) {
                    break;
                }

            }

            idEntry = stack.getChildEdgeResolveLink(idEntry, next);

        }

        return edges.toArray();

    }

}
