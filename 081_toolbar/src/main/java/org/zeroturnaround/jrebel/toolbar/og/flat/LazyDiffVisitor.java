/*
 * Compares a new object-graph stack with an older one lazily, one node at a time as nodes are
 * visited. For a visited new node it takes the matching old index from ns.oldIndices, pairs up the
 * children of both, stores per-child size differences in ns.edgeDiffs and writes each child's old
 * match back into ns.oldIndices. Visiting that child later therefore continues the comparison one
 * level down. Collections folded to CRepr or MRepr are compared element by element and record the
 * size of old elements that found no match.
 */
package org.zeroturnaround.jrebel.toolbar.og.flat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.jrebel.toolbar.og.ICollectionRepr;
import org.zeroturnaround.jrebel.toolbar.og.ORepr;

public class LazyDiffVisitor implements OGStackVisitor {

    final private OGStack os;

    public LazyDiffVisitor(OGStack oldStack) {
        os = oldStack;
    }

    @Override
    public void visitNode(OGStack ns, int ni) {
        // already compared
        if (ns.edgeDiffs[ni] != null) return;

        int oi = ns.oldIndices[ni];

        int ooi = oi;
        Object orepr;
        // A negative old index means the old side is a primitive, possibly a link, which is
        // resolved to its target repr.
        orepr = oi > -1 ? NRepr.resolveLink(os.objects[oi], os) : NRepr.resolveLink(os.getPrimitive(oi), os);

        // Old and new map entries with string keys are folded to their values, so value is
        // compared with value.
        if (orepr instanceof MERepr) {
            MERepr mrepr = (MERepr) orepr;
            int vi = mrepr.foldEntryToValue(os, oi);
            if (vi > -1) oi = vi;
        }

        int oni = ni;

        Object nrepr = ns.objects[ni];
        if (nrepr instanceof MERepr) {
            MERepr mrepr = (MERepr) nrepr;
            int vi = mrepr.foldEntryToValue(ns, ni);
            if (vi > -1) ni = vi;

            // When the new entry folds, the entry itself is compared with the old entry first, so
            // its key and value children also get diffs and old indices before the folded value
            // pair is compared.
            if (vi != -1) doCompareChildrenOf(ns, oni, ooi);
        }

        if (canCompareChildren(ns, ni, oi)) {
            doCompareChildrenOf(ns, ni, oi);
        }
    }

    /**
     * Chooses which child arrays to pair: plain nodes use their edges and edge names, CRepr uses
     * its element indices without names so matching falls back to identity hash codes, and MRepr
     * uses its elements with key strings as names. Nothing is stored when the new node has no
     * edges, and an old side at a negative index contributes no children.
     */
    private void doCompareChildrenOf(OGStack ns, int ni, int oi) {
        Object or = oi > -1 ? os.objects[oi] : null;
        Object nr = ns.objects[ni];

        // find edges based on object type, if there is a mapref or collectionref
        int[] oedges = oi > -1 ? os.edges[oi] : null;
        String[] onames = oi > -1 ? os.edgeNames[oi] : null;
        if (or instanceof CRepr) {
            oedges = ((CRepr) or).elems;
            onames = null;
        }
        if (or instanceof MRepr) {
            oedges = ((MRepr) or).elems;
            onames = ((MRepr) or).names;
        }
        int[] edges = ns.edges[ni];
        String[] names = ns.edgeNames[ni];
        if (nr instanceof CRepr) {
            edges = ((CRepr) nr).elems;
            names = null;
        }
        if (nr instanceof MRepr) {
            edges = ((MRepr) nr).elems;
            names = ((MRepr) nr).names;
        }

        if (edges != null) ns.edgeDiffs[ni] = visitEdges(oi, oedges, onames, ns, ni, edges, names);
    }



    @Override
    public void visitNodeAfterEdges(OGStack stack, int i) {

    }

    @Override
    public void visitEdge(OGStack stack, int nodeIndex, int edgeIndex) {
        // ignore all children, we will deal with them in visitNode()
    }

    /**
     * Returns one size difference per new edge, in new-edge order. Named edges are matched by
     * name, unnamed ones by the identity hash code of the target object. Old edges left unmatched
     * count as removed, and if the new node is a collection their count and total size are
     * recorded on it when that total is above zero.
     */
    public long[] visitEdges(int oi, int[] oedges, String[] onames, OGStack ns, int ni, int[] edges, String[] names) {

        long[] diffs = new long[edges.length];

        // if edges are named then compare with edge names
        if (names != null) {

            // Maps old edge name to old index; a repeated name keeps only its last old edge.
            HashMap<String, Integer> missing = new HashMap<String, Integer>();

            // prepare old edges map
            if (oedges != null && onames != null) {
                for (int i = 0; i < oedges.length; i++) {
                    int oet = oedges[i];
                    if (oet > -1) missing.put(onames[i], oet);
                }
            }

            for (int i = 0; i < edges.length; i++) {

                // Removing the match keeps an old edge from pairing twice and leaves only
                // unmatched old edges in the map afterwards.
                Integer oetBoxed = missing.remove(names[i]);
                int oet = oetBoxed == null ? -1 : oetBoxed.intValue();
                int net = edges[i];

                diffs[i] = diff(ns, oet, net);

            }

            // any edges still in the map are deleted edges, let's keep track of them for deleted entries
            Object repr = ns.objects[ni];
            if (repr instanceof ICollectionRepr) {

                long size = 0;
                for (Map.Entry<String, Integer> entry : missing.entrySet()) {
                    int oet = entry.getValue();
                    size += os.sizes[oet];
                }

                if (size > 0) ((ICollectionRepr) repr).addRemovedElements(missing.size(), size);
            }
        }
        else {

            // unnamed edges are matched by identity hash code

            Index missing = new Index();

            // prepare old edges map

            if (oedges != null) {
                for (int i = 0; i < oedges.length; i++) {
                    int oet = oedges[i];

                    if (oet > -1) {

                        int idHashCode = NRepr.toIdentityHashCode(os.objects[oet], os);
                        missing.put(idHashCode, oet);
                    }
                }
            }

            // Indices that appear directly among the new elements, used to spot links pointing
            // back at one of them.
            Set<Integer> inCurrent = new HashSet<Integer>();

            for (int i = 0; i < edges.length; i++) {

                int net = edges[i];
                if (net > -1) {
                    inCurrent.add(net);
                }
            }


            for (int i = 0; i < edges.length; i++) {
                int idHashCode = -1;
                int net = edges[i];
                if (net > -1) {
                    idHashCode = NRepr.toIdentityHashCode(ns.objects[net], ns);
                } else {
                    // link
                    int linkTo = NRepr.resolveLinkIdx(ns.getPrimitive(net), ns);
                    if (linkTo > -1) {
                        idHashCode = NRepr.toIdentityHashCode(ns.objects[linkTo], ns);
                    }

                    // A link to an object that is also listed directly would match the same old
                    // element a second time; its old match is taken out of the map so it is not
                    // reported as removed, and this slot keeps a diff of 0.
                    if (inCurrent.contains(linkTo)) {
                        // if we point to a link which will cover the same object twice
                        // remove it from the map
                        if (idHashCode > -1) {
                            missing.remove(idHashCode);
                        }
                        continue;
                    }
                }

                int oet = -1;
                if (idHashCode > -1) {
                    // No old element with the same identity hash code gives -1, so the new element
                    // counts with its full size.
                    oet = missing.remove(idHashCode);
                }

                diffs[i] = diff(ns, oet, net);

            }


            // any edges still in the map are deleted edges, let's keep track of them for deleted entries
            Object repr = ns.objects[ni];
            if (repr instanceof ICollectionRepr) {

                long size = 0;
                for (Index.Entry entry : missing) {
                    int oet = entry.getIndex();
                    size += os.sizes[oet];
                }

                if (size > 0) ((ICollectionRepr) repr).addRemovedElements(missing.size(), size);
            }
        }

        return diffs;
    }

    /**
     * Records oet as the old counterpart of the new child, then returns new size minus old size
     * with a missing side counted as 0. Example: new 120 against old 80 gives 40; a new-only child
     * of 50 gives 50.
     */
    private long diff(OGStack ns, int oet, int net) {
        if (net > -1) {
            ns.oldIndices[net] = oet;
        }
        long nSize = net > -1 ? ns.sizes[net] : 0;
        long oSize = oet > -1 ? os.sizes[oet] : 0;
        return nSize - oSize;
    }

    // if one of them is link and they must match else they must be of same type
    public boolean canCompareChildren(OGStack ns, int ni, int oi) {

        // Index 0 on both sides is accepted directly; otherwise both indices must be non-negative
        // and either both reprs are ORepr with the same class or both are map entries. Example: an
        // ArrayList node against an old HashMap node gives false, so their children are not
        // diffed.
        if (oi == 0 && ni == 0) return true;
        if (oi < 0 || ni < 0) return false;

        Object orepr = NRepr.resolveLink(os.objects[oi], os);

        if (oi <= -1) return false;

        Object nrepr = ns.objects[ni];
        if (nrepr instanceof ORepr && orepr instanceof ORepr) return ((ORepr) nrepr).clazz == ((ORepr) orepr).clazz;

        if (nrepr instanceof MERepr && orepr instanceof MERepr) return true;

        return false;
    }

}
