/*
 * Measures the memory an object graph holds, using the JVM Instrumentation's shallow sizes. The
 * nested Calculator walks the graph breadth-first from the roots into one flat array of entries,
 * each pointing at its parent's index. It then folds child sizes into parents, so each entry
 * carries its subtree size. The outer object keeps parallel arrays of objects, sizes and parent
 * indexes. It answers size, parent and ancestry queries by finding an object's index through an
 * identity map that it fills lazily, in chunks.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.objectsize;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.toolbar.providers.session.DataUtil;
import org.zeroturnaround.jrebel.toolbar.providers.session.SessionBoundary;
import org.zeroturnaround.jrebel.toolbar.providers.session.UniqueChecker;

public final class InstrumentationObjectSizeCalculator extends ObjectSizeCalculator {

  protected static final Logger logger = LoggerFactory.getLogger("XRebel");


  /**
   * Uses SessionBoundary.NONE as the boundary.
   */
  InstrumentationObjectSizeCalculator(Instrumentation instrumentation, Object[] roots, int initialSize) {
    this(instrumentation, SessionBoundary.NONE, roots, initialSize);
  }

  /**
   * Runs the whole traversal in the constructor. Of the three arrays, only parentIndex changes
   * afterwards, through foldParents.
   */
  InstrumentationObjectSizeCalculator(Instrumentation instrumentation, SessionBoundary boundary, Object[] roots, int initialSize) {
    Calculator c = new Calculator(instrumentation, boundary, roots, initialSize);
    objectStack = c.objectStack;
    sizeStack = c.sizeStack;
    parentIndex = c.parentIndex;

    int size = 0;
    Set<Object> unique = new HashSet<Object>();
    // The roots are the entries at the start of the stack, those without a parent.
    for (int i = 0; i < parentIndex.length && parentIndex[i] < 0; i++) {
      // The set compares by equals and hashCode, not identity, so two distinct roots that are
      // equal are counted once. Each added size is already that root's cumulative subtree size.
      if (unique.add(objectStack[i])) {
        size += sizeStack[i];
      }
    }
    sizeSum = size;
    this.fieldCache = c.fieldCache;
  }

  private final Object objectStack[];
  private final long sizeStack[];
  private final int parentIndex[];
  private final long sizeSum;
  /**
   * Built on the first getIndex call and grown there. cacheEnd counts the objectStack slots
   * indexed so far and can overshoot the array length by up to 999.
   */
  private Map<Object, Integer> tempCache = null;
  private int cacheEnd = 0;
  private final FieldCache fieldCache;


  private static class Calculator {
    Calculator(Instrumentation instrumentation, SessionBoundary boundary, Object[] roots, int initialSize) {
      this.instrumentation = instrumentation;
      this.stack = new Entry[initialSize];
      long startTime = System.currentTimeMillis();
      logger.trace("Creating cache for " + roots.length);
      // Passes every object the boundary filters through visited before any root is pushed, so
      // putStack's visited check covers them.
      for (Object object: boundary.filteredObjects()) {
        visited.check(object);
      }
      // Roots get parent -1, which marks them as roots in parentIndex and ends every ancestor
      // walk.
      for (Object o: roots) {
        putStack(o, -1);
      }

      // stackIndex grows while this loop runs, because process pushes children, so the loop is a
      // breadth-first walk over a growing array. A child pushed by putStack always lands after its
      // parent, so its parentIndex is lower than its own index.
      for (int i = 0; i <= stackIndex; i++) {
        process(stack[i], i);
      }
      long delta = System.currentTimeMillis() - startTime;
      logger.trace("Spent: " + delta + "ms for " + stackIndex + "+ references");

      objectStack = new Object[stackIndex + 1];
      sizeStack = new long[stackIndex + 1];
      parentIndex = new int[stackIndex + 1];
      // Walking from the end lets each entry add its finished subtree size to its parent before
      // the parent is read. For root 0 (16 bytes), child 1 (24) and grandchild 2 (8), i=2 raises
      // entry 1 to 32 and i=1 raises entry 0 to 48, giving sizes 48, 32 and 8.
      for (int i = stackIndex; i >= 0; i--) {
        Entry e = stack[i];
        if (e.parentIndex >= 0) {
          stack[e.parentIndex].size += e.size;
        }
        objectStack[i] = e.ref;
        sizeStack[i] = e.size;
        parentIndex[i] = e.parentIndex;
      }

      visited.debugState(logger, "InstrumentationObjectSizeCalculator");
      logger.debug("Rough object count is " + stackIndex);
    }


    private final Instrumentation instrumentation;
    private final Class<?> ignoreHierarchies[] = SessionBoundary.filteredHierarchies();

    private Entry stack[];
    private int stackIndex = -1;

    private final UniqueChecker visited = new UniqueChecker();

    private final FieldCache fieldCache = new FieldCache();

    private Object objectStack[];
    private long sizeStack[];
    private int parentIndex[];

    /**
     * Sets e.size to the object's shallow size plus the sizes of field objects sized inline. It
     * pushes the other referenced objects with index as their parent.
     */
    private final void process(Entry e, int index) {
      Object o = e.ref;

      long size = instrumentation.getObjectSize(o);
      Class<?> clazz = o.getClass();
      // putStack already drops such instances, so this check matters for the entries created
      // inline below. Returning here leaves e.size at 0.
      for (Class<?> iClazz: ignoreHierarchies) {

        if (iClazz.isAssignableFrom(clazz)) {
          return; // we don't go into 'ignore' objects
        }
      }
      // A primitive array counts only its shallow size, while an object array pushes every
      // element.
      if (clazz.isArray()) {
        Class<?> t = clazz.getComponentType();
        if (!t.isPrimitive()) {
          Object objs[] = (Object[])o;
          for (int i = 0; i < objs.length; i++) {
            putStack(objs[i], index);
          }
        }
      } else {
        Field[] fields = fieldCache.getFields(clazz);
        try {
          // For classes that DataUtil.isDirect accepts, each referenced field object is sized at
          // once through a nested process call and added here, so it gets no stack entry of its
          // own. References back to o itself are skipped.
          if (DataUtil.isDirect(clazz)) {
            for (Field f: fields) {
              if (!f.getType().isPrimitive()) {
                Object c = f.get(o);
                if (c != null && c != o) {
                  Entry en = new Entry(c, index);
                  process(en, -1);
                  size += en.size;
                }
              }
            }
          } else {
            for (Field f: fields) {
              if (!f.getType().isPrimitive()) {
                putStack(f.get(o), index);
              }
            }
          }
        } catch (IllegalArgumentException e1) {
          logger.info("", e1);
        } catch (IllegalAccessException e1) {
          logger.info("", e1);
        }
      }
      // Also reached after a caught reflection failure, storing the size gathered so far. The
      // constructor's reverse pass later adds children's sizes to it.
      e.size = size;
    }

    /**
     * Pushes o as a new entry unless it is null, is reported by visited.check, is a ClassLoader,
     * or is an instance of an ignored hierarchy.
     */
    private void putStack(Object o, int parentIndex) {
      if (o == null || visited.check(o)) {
        return;
      }
      if (o instanceof ClassLoader) {
        // do not go above class loaders
        return;
      }
      for (Class<?> iClazz: ignoreHierarchies) {
        if (iClazz.isInstance(o)) {
          return; // we do not store 'ignore' objects
        }
      }

      Entry e = new Entry(o, parentIndex);

      stackIndex++;
      // The stack doubles when full; a getSmall calculator starts with 8 slots and grows to 16 on
      // the ninth entry.
      if (stackIndex >= stack.length) {
        // Need to grow
        Entry newStack[] = new Entry[stack.length * 2];
        System.arraycopy(stack, 0, newStack, 0, stack.length);
        stack = newStack;
      }
      // Add to stack
      stack[stackIndex] = e;
    }


    private static class Entry {
      Entry(Object ref, int parentIndex) {
        this.ref = ref;
        this.parentIndex = parentIndex;
      }

      final Object ref;
      final int parentIndex;
      /**
       * Starts at 0, is set by process, then grows by the children's sizes in the constructor's
       * reverse pass.
       */
      long size = 0;
    }
  }

  /**
   * Returns the cumulative subtree size recorded for o, UNKNOWN_SIZE for an object the traversal
   * never reached, and 0 for null.
   */
  @Override
  public long getSize(Object o) {
    if (o == null) { return 0L; }
    Integer entry = getIndex(o);
    if (entry == null) {
      logger.trace("Unknown elment {} {}", o.getClass(), MiscUtil.identityToString(o));
      return UNKNOWN_SIZE;
    }
    return sizeStack[entry];
  }

  @Override
  public boolean isCalculatedAt(Object o, Object parent) {
    if (o == null) { return true; }
    Integer entry = getIndex(o);
    if (entry == null) { return true; }
    if (parent != null && getIndex(parent) != null) {
      int pi = getIndex(parent);
      int seach = entry;
      while (seach >= 0 && seach != pi) {
        seach = parentIndex[seach];
      }
      if (seach != pi) {
        return false;
      }
    }
    return true;
  }

  /**
   * Looks o up by identity, first in the map and then by indexing the next 1000 objectStack slots
   * at a time until o turns up or the array runs out. A first lookup of the object at index 2500
   * indexes slots 0 to 2999. An unknown object forces every slot to be indexed and then returns
   * null.
   */
  private Integer getIndex(final Object o) {
    Integer entry = null;
    if (tempCache == null) {
      long startTime = System.currentTimeMillis();
      tempCache = new IdentityHashMap<Object, Integer>(objectStack.length);

      logger.trace("initial " + (System.currentTimeMillis() - startTime));
      cacheEnd = 0;
    }
    long startTime = System.currentTimeMillis();
    entry = tempCache.get(o);
    while (entry == null && cacheEnd < objectStack.length) {
      for (int i = cacheEnd; i < cacheEnd + 1000 && i < objectStack.length; i++) {
        tempCache.put(objectStack[i], i);
      }
      cacheEnd += 1000;

      entry = tempCache.get(o);
    }

    logger.trace("new cahce updated in " + (System.currentTimeMillis() - startTime));

    return entry;
  }

  @Override
  public Object getParent(Object o) {
    Integer entry = getIndex(o);
    if (entry != null) {
      int parent = parentIndex[entry];
      if (parent >= 0) { return objectStack[parent]; }
    }
    return null;
  }

  @Override
  public void foldParents(Object child, Object newParent) {
    Integer entry = getIndex(child);
    if (entry != null) {
      parentIndex[entry] = getIndex(newParent);
    }
  }

  @Override
  public long getSizeSum() {
    return sizeSum;
  }

  @Override
  public FieldCache getFieldCache() {
    return fieldCache;
  }

  @Override
  public void logState() {
    logger.debug("Object Size Calculator stack count: " + objectStack.length);
  }
}
