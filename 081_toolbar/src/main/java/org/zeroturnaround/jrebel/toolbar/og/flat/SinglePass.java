/*
 * Walks an object graph breadth-first into an OGStack; the stack doubles as the work queue, since
 * computeAll scans up to a last that grows as compute appends children. Each node's object is
 * swapped for its Repr, and its fields or array elements become edges. References that cannot be
 * added become OLink or NARepr primitives. Leaf types are sized by a nested pass in leafMode that
 * shares the visited checker, sizer and field cache.
 */
package org.zeroturnaround.jrebel.toolbar.og.flat;

import java.lang.reflect.Field;

import org.zeroturnaround.jrebel.toolbar.og.GraphBoundary;
import org.zeroturnaround.jrebel.toolbar.og.NARepr;
import org.zeroturnaround.jrebel.toolbar.og.Repr;
import org.zeroturnaround.jrebel.toolbar.og.reflect.FieldCache;
import org.zeroturnaround.jrebel.toolbar.og.size.Sizes;
import org.zeroturnaround.jrebel.toolbar.providers.session.UniqueChecker;

public final class SinglePass {
  
  private final OGStack stack;
  private final UniqueChecker visited;
  private final Sizes sizer;
  private final FieldCache fieldCache;
  private final GraphBoundary boundary;
  private final boolean leafMode;
  
  public SinglePass(GraphBoundary boundary) {
    this(new OGStack(1024, boundary, new UniqueChecker(), new Sizes()), boundary, new FieldCache(), false);
  }
  
  public SinglePass(OGStack stack, GraphBoundary boundary,
      FieldCache fieldCache, boolean leafMode) {
    this.stack = stack;
    this.visited = stack.visited;
    this.sizer = stack.sizer;
    this.boundary = boundary;
    this.fieldCache = fieldCache;
    this.leafMode = leafMode;
  }
  
  public OGStack takeSnapshot(Object root) {
    stack.put(root, -1);
    computeAll(0);
    stack.sumSizes(0);
    return stack.compact();
  }
  
  // we also need to add the first leaf to the stack and count its size with its children
  public long leafSize(Object leaf, long shallowSize) {
    stack.putSubStackRoot(leaf, -1, shallowSize);
    computeAll(0);
    stack.sumSizes(0);
    return stack.sizes[0];
  }
  
  private void computeAll(final int start) {
    // stack.last is re-read on each iteration, so nodes appended during compute are processed in
    // the same loop.
    for (int i = start; i <= stack.last; i++) {
      compute(i);
    }
  }
  
  private void compute(final int i) {
    final Object o = stack.objects[i];  // the original object is replaced by its representation
    stack.objects[i] = Repr.of(o);
    // The class is taken from the original object, because the slot now holds its representation.
    Class<?> clazz = o.getClass();
    
    if (Repr.isLeafType(clazz) && !leafMode) {
      // measure the leaf with its children in a separate sub-pass
      SinglePass subPass = new SinglePass(new OGStack(4, boundary, visited, sizer), boundary, fieldCache, true);
      long s = subPass.leafSize(o, stack.sizes[i]);
      // A result of 0, e.g. when the boundary rejects the leaf and the sub-stack stays empty,
      // falls through to normal field or array handling.
      if (s > 0) {
        stack.sizes[i] = s;
        return;
      }
    }
    
    if (clazz.isArray()) {
      handleArray(i, o, clazz);
    }
    else {
      handleObject(i, o, clazz);
    }
  }

  private void handleObject(int i, final Object o, Class<?> clazz) {
    try {
      final Field[] fields = fieldCache.getFields(clazz);
      // edgeNames[i][j] names edges[j], relying on the cache returning names in the same order as
      // the fields.
      stack.edgeNames[i] = fieldCache.getFieldNames(clazz);
      int[] edges = new int[fields.length];
      stack.edges[i] = edges;
      for (int j = 0; j < fields.length; j++) {
        Field f = fields[j];
        if (f.getType().isPrimitive()) {
          // Primitive field values are boxed by Field.get and stored as negative primitive
          // indices.
          edges[j] = stack.addPrimitive(f.get(o));
        } else {
          edges[j] = putChild(o, i, f.get(o));
        }
      }
    } catch (IllegalArgumentException e) {
      // ignored
    } catch (IllegalAccessException e) {
      // ignored
    }
  }
  
  private void handleArray(int i, final Object o, Class<?> clazz) {
    final Class<?> t = clazz.getComponentType();
    // Primitive arrays get no edges, and their elements are not stored.
    if (!t.isPrimitive()) {
      Object[] objs = (Object[]) o;
      int[] edges = new int[objs.length];
      stack.edges[i] = edges;
      for (int j = 0; j < objs.length; j++) {
        edges[j] = putChild(o, i, objs[j]);
      }
    }
  }
  
  /**
   * Puts child into stack and returns its stack idx, or the primitive index of a link or NARepr
   * when the child is not added.
   */
  private int putChild(Object parent, int parentIndex, Object child) {
    if (child == null) {
      return -1;
    }
    int idx = -1;
    // Filter self-retaining objects.
    if (child != parent) {
      idx = stack.put(child, parentIndex);
    }
    if (idx == -1) {
      // Refused children (outside the boundary, already visited, or self) link to their main-path
      // index when it is known; otherwise they are wrapped in NARepr.
      int mainPathIdx = stack.index.get(System.identityHashCode(child));
      if (mainPathIdx == -1) {
        return stack.addPrimitive(new NARepr(child));
      } else {
        return stack.addPrimitive(new OLink(mainPathIdx));
      }
    }
    return idx;
  }

}
