/*
 * Describes a map entry node by the names of its key and value edges and presents it in one of two
 * shapes. When the key edge points at a string, the entry is folded and shows the value's
 * children, edges and edge names as its own. Otherwise it shows exactly two children, key then
 * value. Each query recomputes the shape from the stack, and the methods taking an OGStackNode or
 * a stack and index return the same shape.
 */
package org.zeroturnaround.jrebel.toolbar.og.flat;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.jrebel.toolbar.og.oop.Edge;
import org.zeroturnaround.jrebel.toolbar.og.oop.INode;

/**
 * can be map.entry, or hashentry, depending on path and tree
 */
public class MERepr {

    /**
     * Edge names reported for an unfolded entry, in the same key-then-value order that getEdges
     * returns.
     */
    public static final String[] EDGE_NAMES = new String[]{"key", "value"};

    /**
     * Shared instance for entries whose edges are named key and value; the map collector assigns
     * it to every entry it folds into a map.
     */
    final public static MERepr USUAL = new MERepr("key", "value");

    final public String key;
    final public String value;

    public MERepr(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Returns the value edge index when the key is a string and -1 otherwise; the value edge
     * itself can be negative, so callers test for > -1 before using it as a node. The entry's edge
     * names are expected to contain both names, since the looked-up positions index the edge array
     * directly.
     */
    public int foldEntryToValue(OGStack stack, int index) {

        int ki = Descent.getEdgeIndex(key, stack.edgeNames[index]);
        if (NRepr.isStringRepr(stack.edges[index][ki], stack)) {
            int vi = Descent.getEdgeIndex(value, stack.edgeNames[index]);
            return stack.edges[index][vi];
        } else {
            return -1;
        }
    }

    /**
     * Same string-key test as foldEntryToValue, without looking up the value.
     */
    public boolean isFolded(OGStack stack, int index) {

        int ki = Descent.getEdgeIndex(key, stack.edgeNames[index]);
        if (NRepr.isStringRepr(stack.edges[index][ki], stack)) {

            return true;
        }

        return false;
    }

    /**
     * Folded: builds the edge for the value slot alone through Descent.getChildren over the range
     * vi to vi + 1 and returns the children of its target node. Unfolded: returns the key edge
     * followed by the value edge.
     */
    public List<Edge> getChildren(OGStackNode node) {
        // we expect here that we folded entries

        OGStack stack = node.stack;
        int index = node.index;
        int ki = Descent.getEdgeIndex(key, stack.edgeNames[index]);
        int vi = Descent.getEdgeIndex(value, stack.edgeNames[index]);

        if (NRepr.isStringRepr(stack.edges[index][ki], stack)) {

            List<Edge> value = Descent.getChildren(stack, node, vi, vi + 1, stack.edges[index], stack.edgeNames[index], null);
            INode valueNode = value.get(0).to;
            return valueNode.getChildren();

        }
        else {

            // if not folded means there is a single entry
            // problem is that we need to incorporate both edges
            // downside of this is if we want to compare such kind of nodes with non-folded nodes

            List<Edge> keyValue = new ArrayList<Edge>(2);
            keyValue.addAll(Descent.getChildren(stack, node, ki, ki + 1, stack.edges[index], stack.edgeNames[index], null));
            keyValue.addAll(Descent.getChildren(stack, node, vi, vi + 1, stack.edges[index], stack.edgeNames[index], null));
            return keyValue;

        }

    }

    /**
     * Folded: returns all edges of the value node when it is an OGStackNode, else null. Unfolded:
     * returns the key and value indices, matching EDGE_NAMES.
     */
    public int[] getEdges(OGStackNode node) {

        OGStack stack = node.stack;
        int index = node.index;

        int ki = Descent.getEdgeIndex(key, stack.edgeNames[index]);
        int vi = Descent.getEdgeIndex(value, stack.edgeNames[index]);

        if (NRepr.isStringRepr(stack.edges[index][ki], stack)) {

            List<Edge> value = Descent.getChildren(stack, node, vi, vi + 1, stack.edges[index], stack.edgeNames[index], null);
            INode valueNode = value.get(0).to;
            if (valueNode instanceof OGStackNode) {
                return ((OGStackNode) valueNode).getAllEdges();
            } else {
                return null;
            }

        }
        else {

            // if not folded means there is a single entry

            return new int[]{stack.edges[index][ki], stack.edges[index][vi]};

        }

    }

    /**
     * Folded: the value node's edge names, or null when the value index is negative; unfolded:
     * EDGE_NAMES.
     */
    public String[] getEdgeNames(OGStack stack, int index) {

        int ki = Descent.getEdgeIndex(key, stack.edgeNames[index]);
        int vi = Descent.getEdgeIndex(value, stack.edgeNames[index]);

        if (NRepr.isStringRepr(stack.edges[index][ki], stack)) {

            int ve = stack.edges[index][vi];
            if (ve > -1) {
                return new OGStackNode(stack, ve).getAllEdgeNames();
            } else {
                return null;
            }

        }
        else {

            // if not folded means there is a single entry
            return EDGE_NAMES;

        }
    }

    /**
     * Stack-and-index form of getEdges: builds the value node directly from its index instead of
     * through Descent, and returns null for a negative value index.
     */
    public int[] getEdges(OGStack stack, int index) {

        int ki = Descent.getEdgeIndex(key, stack.edgeNames[index]);
        int vi = Descent.getEdgeIndex(value, stack.edgeNames[index]);

        if (NRepr.isStringRepr(stack.edges[index][ki], stack)) {

            int ve = stack.edges[index][vi];
            if (ve > -1) {
                return new OGStackNode(stack, ve).getAllEdges();
            } else {
                return null;
            }

        }
        else {

            // if not folded means there is a single entry

            return new int[]{stack.edges[index][ki], stack.edges[index][vi]};

        }
    }

    /**
     * Folded: the value node's child count; unfolded: always 2, one each for key and value.
     */
    public int getChildrenCount(OGStackNode node) {

        // we expect here that we folded entries

        OGStack stack = node.stack;
        int index = node.index;
        int ki = Descent.getEdgeIndex(key, stack.edgeNames[index]);
        int vi = Descent.getEdgeIndex(value, stack.edgeNames[index]);

        if (NRepr.isStringRepr(stack.edges[index][ki], stack)) {

            List<Edge> value = Descent.getChildren(stack, node, vi, vi + 1, stack.edges[index], stack.edgeNames[index], null);
            INode valueNode = value.get(0).to;
            return valueNode.getChildrenCount();

        }
        else {

            // if not folded means there is a single entry
            // but two nodes


            return 2;

        }


    }

    /**
     * Maps a value node to its parent entry when that parent is a folded map entry, so callers
     * address the entry that displays it; any other node, including one without a parent, is
     * returned unchanged.
     */
    public static OGStackNode resolveFoldedMapEntry(OGStackNode node) {
        OGStackNode parent = node.getParent();
        if (parent != null) {
            Object pRepr = parent.getRepr();
            if (pRepr instanceof MERepr) {

                MERepr meRepr = (MERepr) pRepr;
                int folded = meRepr.foldEntryToValue(parent.stack, parent.index);

                if (folded > -1) {
                    return parent;
                }
            }
        }
        return node;
    }


}
