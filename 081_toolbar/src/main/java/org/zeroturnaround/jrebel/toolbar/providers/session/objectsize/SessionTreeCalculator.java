/*
 * Estimates how much memory an object graph takes up, starting from given roots, and answers size
 * and parent questions about it. The nested Calculator walks the graph breadth-first from the
 * roots and gives each reachable object one slot and a parent slot. It then adds each object's
 * shallow size into its ancestors, so every slot ends up holding the size of its whole subtree.
 * The outer class keeps the three parallel arrays that Calculator produces and maps objects back
 * to slots through an identity map that fills lazily on lookup. Header and reference widths are
 * chosen once, from the JVM architecture.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.objectsize;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.toolbar.providers.session.DataUtil;
import org.zeroturnaround.jrebel.toolbar.providers.session.ObjectGraphSnapshot;
import org.zeroturnaround.jrebel.toolbar.providers.session.SessionBoundary;
import org.zeroturnaround.jrebel.toolbar.providers.session.SessionDataProvider;
import org.zeroturnaround.jrebel.toolbar.providers.session.SessionPreference;
import org.zeroturnaround.jrebel.toolbar.providers.session.UniqueChecker;

final class SessionTreeCalculator extends ObjectSizeCalculator {
  
  protected static final Logger logger = LoggerFactory.getLogger("XRebel");

  /**
   * Bytes per object reference and per object header. Both are set once by the static block below
   * and used in all of Calculator's size estimates.
   */
  static int REFERENCE_SIZE;
  static int HEADER_SIZE;
  
  // stores mapping from object to its index
  private Map<Object, Integer> tempCache = null;
  /**
   * Number of objectStack slots already copied into tempCache. It advances in steps of 1000, so
   * after the last chunk it can be larger than the array length.
   */
  private int cacheEnd = 0;
 
  static {
    // An os.arch value containing 64 selects 8-byte references and 16-byte headers; any other
    // value selects 4 and 8.
    if (System.getProperties().get("os.arch").toString().contains("64")) {
      REFERENCE_SIZE = 8;
      HEADER_SIZE = 16;
    } else {
      REFERENCE_SIZE = 4;
      HEADER_SIZE = 8;
    }
  }

  /**
   * Parallel arrays indexed by slot: the object, its subtree size in bytes, and the slot of its
   * parent, or -1 when it has none. As Calculator builds them, a parent slot is always lower than
   * its child's slot.
   */
  private final Object[] objectStack;
  private final long[] sizeStack;
  private final int[] parentIndex;
  private final long sizeSum;
  
  SessionTreeCalculator(Object [] roots) {
    this(SessionBoundary.NONE, roots);
  }

  SessionTreeCalculator(SessionBoundary boundary, Object[] roots) {
    Calculator c = new Calculator(boundary, roots);
    this.objectStack = c.getObjectStack();
    this.sizeStack = c.getSizeStack();
    this.parentIndex = c.getParentIndex();
    int size = 0;
    Set<Object> unique = new HashSet<Object>();
    // avoid duplicate size calculation
    for (int i = 0; i < parentIndex.length && parentIndex[i] < 0; i++) {
      if (unique.add(objectStack[i])) {
        size += sizeStack[i];
      }
    }
    sizeSum = size;
  }

  public int getSize() {
    return objectStack.length;
  }

  @Override
  public long getSize(Object o) {
    if (o == null) {
      return 0;
    }
    Integer entry = getIndex(o);
    if (entry == null) {
      logger.trace("Unknown elment {} {}", o.getClass(), MiscUtil.identityToString(o));
      return Long.MAX_VALUE;
    } else {
      return sizeStack[entry.intValue()];
    }
  }

  @Override
  public boolean isCalculatedAt(Object o, Object parent) {
    if (o == null) {
      return true;
    }
    
    Integer entry = getIndex(o);

    if (entry == null) {
      return true;
    }
    
    if (parent == null || getIndex(parent) == null) {
      return true;
    }
    
    int pi = getIndex(parent);
    
    int seach = entry;
    
    while (0 <= seach && seach != pi) {
      seach = parentIndex[seach];
    }
    
    return seach == pi;
  }
  
  /**
   * Finds an object's slot by identity, filling tempCache from objectStack 1000 slots at a time
   * until the object appears or every slot is indexed. Example: looking up the object in slot 2500
   * first fills slots 0 to 2999. Lookups after that reuse the map, and an object that is never
   * found forces a full fill once.
   */
  private Integer getIndex(Object o) {
    Integer entry = null;
    
    if (tempCache == null) {
      long startTime = System.currentTimeMillis();      
      tempCache = new IdentityHashMap<Object, Integer>(objectStack.length);
      logger.trace("initial " + (System.currentTimeMillis() - startTime));
      cacheEnd = 0;
    }
    
    long startTime = System.currentTimeMillis();
        
    for (entry = tempCache.get(o); 
                entry == null && cacheEnd < objectStack.length; 
                entry = tempCache.get(o)) {
      for (int i = cacheEnd; i < (cacheEnd + 1000) && i < objectStack.length; i++) {
        tempCache.put(objectStack[i], i);
      }
      
      cacheEnd += 1000;
      
    }
    
    logger.trace("new cahce updated in " + (System.currentTimeMillis() - startTime));
    
    return entry;
  }
  
  @Override
  public Object getParent(Object o) {
    Integer entry = getIndex(o); 
    if (entry != null) {        
      int parent = parentIndex[entry.intValue()];
      if (0 <= parent) {
        return objectStack[parent];
      }
    }
    return null;
  }
  
  @Override
  public long getSizeSum() {
    return sizeSum;
  }
  
  /**
   * Builds the slot arrays in one breadth-first pass. The stack array works as a queue: process
   * reads entries from the front while putStack appends children at the end.
   */
  static class Calculator {

    private final static int LONG_SIZE = 8;
    private final static int INT_SIZE = 4;
    private final static int BYTE_SIZE = 1;
    private final static int CHAR_SIZE = 2;
    private final static int BOOLEAN_SIZE = 1;
    private final static int SHORT_SIZE = 2;
    private final static int FLOAT_SIZE = 4;
    private final static int DOUBLE_SIZE = 8;
    private static final int ALIGNMENT = 8;

    /**
     * Queue record for one object. It holds the parent slot and, once processed, the object's
     * shallow size, which later grows into its subtree size.
     */
    private static class Entry {
      final Object ref;
      final int parentIndex;
      long size = 0;

      Entry(Object ref, int parentIndex) {
        this.ref = ref;
        this.parentIndex = parentIndex;
      }
    }

    /**
     * Starts with room for 2048 entries and doubles when full. A stackIndex of -1 means empty;
     * otherwise it points at the last filled entry.
     */
    private Entry[] stack = new Entry[2048];
    private int stackIndex = -1;
    private final UniqueChecker visited = new UniqueChecker();
    /**
     * For each class, the summed widths of its non-static fields across its superclasses, and the
     * reference-typed fields to follow. Both maps are filled together the first time a class is
     * seen.
     */
    private final Map<Class<?>, Integer> cacheSize = new IdentityHashMap<Class<?>, Integer>();
    private final Map<Class<?>, List<Field>> cacheFields = new IdentityHashMap<Class<?>, List<Field>>();
    private final Class<?>[] ignoreHierarchies;
    
    private Object [] objectStack;
    private long [] sizeStack;
    private int [] parentIndex;

    Calculator(SessionBoundary boundary, Object[] roots) {
      this.ignoreHierarchies = SessionBoundary.filteredHierarchies();
      // the toolbar's own classes are measured as empty
      cacheSize.put(SessionDataProvider.class, 0);
      cacheSize.put(SessionPreference.class, 0);
      cacheSize.put(SessionTreeCalculator.class, 0);
      cacheSize.put(ObjectGraphSnapshot.class, 0);
      cacheSize.put(UniqueChecker.class, 0);
      cacheFields.put(SessionDataProvider.class, new ArrayList<Field>());
      cacheFields.put(SessionPreference.class, new ArrayList<Field>());
      cacheFields.put(SessionTreeCalculator.class, new ArrayList<Field>());
      cacheFields.put(ObjectGraphSnapshot.class, new ArrayList<Field>());
      cacheFields.put(UniqueChecker.class, new ArrayList<Field>());
      
      long startTime = System.currentTimeMillis();
      logger.trace("Creating cache for " + roots.length);
        
      // Boundary objects are marked as visited first, so putStack never queues them and their
      // fields are never followed.
      for (Object object : boundary.filteredObjects()) {
        visited.check(object);
      }
      
      // Roots are queued before any processing, so they take the leading slots with parent -1.
      for (Object root: roots) {
        putStack(root, -1); 
      }
      
      // stackIndex grows as process queues children, so this loop keeps running until no new
      // objects are found.
      for (int i = 0; i <= stackIndex; i++) {
        process(stack[i], i);
      }
      
      long delta = System.currentTimeMillis() - startTime;          
      logger.trace("Spent: " + delta + "ms for " + stackIndex + "+ references");
      
      objectStack = new Object[stackIndex + 1];
      sizeStack = new long[stackIndex + 1];
      parentIndex = new int[stackIndex + 1];
      
      // Walking backward adds each finished subtree into its parent, which sits at a lower slot
      // and is reached later. Example: sizes 16, 24, 32 with parents -1, 0, 1 end up as 72, 56,
      // 32.
      for (int i = stackIndex; i >= 0; i--) {
        Entry e = stack[i];
        if (e.parentIndex >= 0) {
          stack[e.parentIndex].size += e.size;
        }
        objectStack[i] = e.ref;
        sizeStack[i] = e.size;
        parentIndex[i] = e.parentIndex;
      }
      
      visited.debugState(logger, "SessionTreeCalculator");
    }
    
    Object [] getObjectStack() {
      return objectStack;
    }
    
    long [] getSizeStack() {
      return sizeStack;
    }
    
    int [] getParentIndex() {
      return parentIndex;
    }
    
    /**
     * Computes the shallow size of e's object and queues the object's not-yet-seen children with
     * index as their parent.
     */
    private final void process(Entry e, int index) {
      long size = HEADER_SIZE;
      Object o = e.ref;

      Class<?> clazz = o.getClass();
      
      // Instances of filtered hierarchies keep size 0, and their fields are not followed.
      for (Class<?> iClazz : ignoreHierarchies) {
        if (iClazz.isAssignableFrom(clazz)) {
          return;
        }
      }

      if (clazz.isArray()) {
        Class<?> t = clazz.getComponentType();
        if (t.isPrimitive()) {
          // Example on 64-bit: int[10] counts 16 + 40 + 4 = 60 bytes, which padding raises to 64.
          size += Array.getLength(o) * getBaseSize(t);
        } else {
          // array of objects
          Object[] objs = (Object[]) o;
          size += objs.length * REFERENCE_SIZE;
          for (int i = 0; i < objs.length; i++) {
            putStack(objs[i], index);
          }
        }
        size += INT_SIZE; // size of length field
      } else {
        // The field layout is computed only once per class. The walk stops before Object, so
        // inherited fields are counted. Primitive fields add their width; reference fields add
        // REFERENCE_SIZE and are kept for traversal.
        if (this.cacheFields.get(clazz) == null) {
          int staticSize = 0;

          List<Field> list = new ArrayList<Field>();
          for (Class<?> klazz = clazz; Object.class != klazz; klazz = klazz.getSuperclass()) {
            Field[] fields = klazz.getDeclaredFields();

            for (int i = 0; i < fields.length; i++) {
              Field f = fields[i];
              if (!Modifier.isStatic(f.getModifiers())) {
                Class<?> t = f.getType();
                if (t.isPrimitive()) {
                  staticSize += getBaseSize(t);
                } else {
                  staticSize += REFERENCE_SIZE;
                  // Lets the later f.get calls read private fields.
                  f.setAccessible(true);
                  list.add(f);
                }
              }
            }
          }
          cacheSize.put(clazz, staticSize);
          cacheFields.put(clazz, list);
        }
        List<Field> list = cacheFields.get(clazz);
        size += cacheSize.get(clazz);
        try {
          // For classes that DataUtil.isDirect accepts, each referenced value is measured inline
          // and its size is added to this object instead of getting its own slot. Objects that the
          // nested value refers to are queued with parent -1. A value that is o itself is skipped.
          if (DataUtil.isDirect(clazz)) {
            for (Field f : list) {
              Object value = f.get(o);
              if (value != null && value != o) {
                Entry child = new Entry(value, index);
                this.process(child, -1);
                size += child.size;
              }
            }
          } else {
            // For other classes, every reference field value goes to putStack, which drops null
            // and already-seen values.
            for (Field f : list) {
              putStack(f.get(o), index);
            }
          }
        } catch (IllegalArgumentException ex) {
          // A failed reflective read is logged, and the size counted so far is kept.
          logger.info("", ex);
        } catch (IllegalAccessException ex) {
          logger.info("", ex);
        }
      }

      // padding
      if (size % ALIGNMENT != 0) {
        // Rounds up to the next multiple of 8: 60 becomes 8*7+8 = 64, and exact multiples stay as
        // they are.
        size = ALIGNMENT * (size / ALIGNMENT) + ALIGNMENT;
      }
      e.size = size;
    }

    /**
     * Maps a primitive type to its byte width; any other type is counted as a reference.
     */
    static long getBaseSize(Type t) {
      if (t == Long.TYPE) {
        return LONG_SIZE;
      } else if (t == Integer.TYPE) {
        return INT_SIZE;
      } else if (t == Byte.TYPE) {
        return BYTE_SIZE;
      } else if (t == Boolean.TYPE) {
        return BOOLEAN_SIZE;
      } else if (t == Character.TYPE) {
        return CHAR_SIZE;
      } else if (t == Short.TYPE) {
        return SHORT_SIZE;
      } else if (t == Float.TYPE) {
        return FLOAT_SIZE;
      } else if (t == Double.TYPE) {
        return DOUBLE_SIZE;
      } else {
        return REFERENCE_SIZE;
      }
    }

    /**
     * Queues o as a new slot under parentIndex unless it is null, already reported by visited, a
     * class loader, or in a filtered hierarchy.
     */
    private void putStack(Object o, int parentIndex) {
      if (o == null || visited.check(o)) {
        return;
      }
      // class loaders are skipped
      if (o instanceof ClassLoader) {
        return;
      }

      for (Class<?> iClazz : ignoreHierarchies) {
        if (iClazz.isInstance(o)) {
          return;
        }
      }
      
      Entry e = new Entry(o, parentIndex);
      stackIndex++;
      // When the array is full it doubles in capacity, for example from 2048 to 4096 entries, and
      // the existing entries are copied over.
      if (stackIndex >= stack.length) {
        Entry[] newStack = new Entry[stack.length * 2];
        System.arraycopy(stack, 0, newStack, 0, stack.length);
        stack = newStack;
      }
      stack[stackIndex] = e;
    }
  }

  @Override
  public void logState() {
    logger.debug("Object Size Calculator stack count: " + objectStack.length);
  }

  @Override
  public void foldParents(Object child, Object newParent) {
    Integer entry = getIndex(child);
    if (entry != null) {        
      parentIndex[entry] = getIndex(newParent);
    }    
  }
}
