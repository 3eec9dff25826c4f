/*
 * Turns the object graph reachable from a root into DataNode records and hands each record to a
 * SnapshotVisitor. The constructor seeds the work array with the root and marks boundary objects
 * as already seen. getSnapshot then reads that array by index while processing appends newly found
 * references to its end, so objects are handled in breadth-first order. Each node keeps primitive
 * values inline, references as HashCode markers, and a last slot pointing at its class. Class
 * nodes carry the field names and are emitted when a class is first found.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.snapshot;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.toolbar.providers.session.DataUtil;
import org.zeroturnaround.jrebel.toolbar.providers.session.SessionBoundary;
import org.zeroturnaround.jrebel.toolbar.providers.session.UniqueChecker;
import org.zeroturnaround.jrebel.toolbar.providers.session.objectsize.FieldCache;
import org.zeroturnaround.jrebel.toolbar.providers.session.objectsize.ObjectSizeCalculator;

public class SnapshotBuilder {
  protected static final Logger logger = LoggerFactory.getLogger("XRebel");

  /**
   * Tracks classes whose node has been emitted, kept apart from visited, so a Class reached as a
   * value and the same class used as a type are tracked separately.
   */
  private final UniqueChecker visitedClasses = new UniqueChecker();
  private final DataNodes factory;
  /**
   * Work list used as a queue: getSnapshot reads it upward from index 0 while putStack appends at
   * stackIndex. It starts at 2048 slots and doubles when full, so the 2049th entry grows it to
   * 4096.
   */
  protected Object[] stack = new Object[2048];
  protected int stackIndex = -1;
  /**
   * Holds objects already queued or pre-marked from the boundary; a hit makes putStack return a
   * marker instead of queuing again, which also stops cycles.
   */
  public final UniqueChecker visited = new UniqueChecker();
  private final FieldCache fieldCache;
  private final Folding folding;

  /**
   * Matches exact class names only; subclasses are caught by ignoredHierarchies through
   * isAssignableFrom.
   */
  private static HashSet<String> ignoredClassNames = new HashSet<String>();
  private static final Class<?>[] ignoredHierarchies = SessionBoundary.filteredHierarchies();
  private static CollectionSupport cs;

  static {
    for (Class<?> klass : SessionBoundary.filteredClassesExceptClassAndCL()) {
      ignoredClassNames.add(klass.getName());
    }
    cs = new CollectionSupport();
  }

  public SnapshotBuilder(ObjectSizeCalculator sizeCache, Object root) {
    this(sizeCache, SessionBoundary.NONE, root);
  }

  public SnapshotBuilder(ObjectSizeCalculator sizeCache, SessionBoundary boundary, Object root) {
    factory = new DataNodes(sizeCache);
    folding = new Folding(sizeCache);
    // Reuses the calculator's field cache when it has one, otherwise uses a new one.
    fieldCache = (sizeCache.getFieldCache() != null) ? sizeCache.getFieldCache() : new FieldCache();
    // Marks boundary objects as visited before the root is queued, so references to them become
    // markers but they are never processed; if the root itself is among them it is not queued and
    // getSnapshot returns null.
    for (Object object : boundary.filteredObjects()) {
      visited.check(object); // do nothing with findings
    }
    putStack(root); // initial
  }

  public final DataNode getSnapshot(SnapshotVisitor visitor, Object obj) throws IllegalAccessException, IOException {
    DataNode root = null;
    // Re-reads the bound on each pass because process appends to the stack, so the loop runs until
    // no new objects appear; the first node, built from the root, is returned.
    for (int i = 0; i <= stackIndex; i++) {
      DataNode node = process(visitor, stack[i]);
      if (root == null) {
        root = node;
      }
    }
    // Emits a node for Object itself even when no processed type led to it.
    processClass(visitor, Object.class, fieldCache.getFields(Object.class));
    return root;
  }

  protected final DataNode process(SnapshotVisitor visitor, Object obj) throws IllegalArgumentException, IllegalAccessException, IOException {
    Class<?> clazz = obj.getClass();
    // Skip filtered classes and hierarchies
    if(ignoredClassNames.contains(clazz.getName())) return DataNodes.NULL;
    for (Class<?> iClazz : ignoredHierarchies) {
      if (iClazz.isAssignableFrom(clazz)) {
        return DataNodes.NULL;
      }
    }

    // Class is a special case
    if (Class.class == clazz) {
      Class<?> referenced = (Class<?>) obj;
      Object classNode = processClass(visitor, referenced, fieldCache.getFields(referenced));
      return classNode instanceof DataNode ? (DataNode) classNode : DataNodes.NULL;
    }

    DataNode node;
    // Tests Map before Collection, so a type implementing both is handled as a map; only the exact
    // String class takes the string path.
    if (Map.class.isAssignableFrom(clazz)) {
      node = processMap(visitor, obj);
    } else if (Collection.class.isAssignableFrom(clazz)) {
      node = processCollection(visitor, obj);
    } else if (clazz.isArray()) {
      node = processArray(visitor, obj, clazz);
    } else if (String.class == clazz) {
      node = processString(visitor, (String) obj, clazz);
    } else {
      node = processObject(visitor, obj, clazz);
    }
    // Class nodes made inside the branch methods are visited before this line, so a visitor meets
    // a class node before the first object node that uses it.
    visitor.visitDataNode(node);
    return node;
  }

  private DataNode processObject(SnapshotVisitor visitor, Object obj, Class<?> clazz) throws IOException, IllegalAccessException {
    Field[] fields = fieldCache.getFields(clazz);
    Object classRef = processClass(visitor, clazz, fields);

    DataNode node = factory.make((byte) 0, obj);

    int length = fields.length;
    // Allocates one slot per field in field-cache order plus a last slot for the class reference;
    // a class with 3 fields gives 4 children.
    Object[] children = new Object[length + 1];
    for (int i = 0; i < length; i++) {
      Object value = fields[i].get(obj);
      children[i] = value;
      // Keeps primitives as the boxed values from Field.get, while references go through addChild
      // and become markers or inline direct values.
      if (!fields[i].getType().isPrimitive()) {
        children[i] = addChild(value);
      }
    }

    children[length] = classRef;
    node.children = children;
    // Only a DataNode class reference carries field names; a HashCode marker leaves childrenNames
    // unset.
    if (classRef instanceof DataNode) {
      node.childrenNames = ((DataNode) classRef).childrenNames;
    }
    return node;
  }

  private DataNode processString(SnapshotVisitor visitor, String obj, Class<?> clazz) throws IOException {
    DataNode node = factory.makeString(obj);
    return node;
  }

  private Object processClass(SnapshotVisitor visitor, Class<?> clazz, Field[] fields) throws IOException {
    if (!visitedClasses.check(clazz)) {
      DataNode node = DataNodes.makeClass(clazz);
      // The field names are stored as the class node's children names when it's first found
      node.childrenNames = new String[fields.length];
      int i = 0;
      for (Field f : fields) {
        node.childrenNames[i++] = f.getName();
      }
      visitor.visitDataNode(node);
      return node;
    }
    // For an already-emitted class, a SnapshotCollectorVisitor can return its stored node by
    // identity hash, while any other visitor gets only a HashCode marker.
    int hash = System.identityHashCode(clazz);
    DataNode o = null;
    if (visitor instanceof SnapshotCollectorVisitor) {
      o = ((SnapshotCollectorVisitor) visitor).table.getMatching(hash);
    }

    // A length mismatch is only logged; the stored node is still returned.
    if (o != null && o.childrenNames.length != fields.length) {
      logger.error("Invalid: class childrenNames.length != fields.length");
    }
    return o == null ? HashCode.valueOf(hash) : o;
  }

  private DataNode processArray(SnapshotVisitor visitor, Object obj, Class<?> clazz) throws IOException {
    Class<?> t = clazz.getComponentType();
    DataNode node = factory.make((byte) 4, obj);
    int length = DataUtil.getNvlLength(obj);
    // Because && binds tighter, arrays of primitives or direct non-String types keep the array
    // itself as children. String and other reference arrays get per-element references plus the
    // component class reference, so a String[3] gives 4 slots.
    if (t.isPrimitive() || DataUtil.isDirect(t) && String.class != t) {
      node.children = obj;
    } else {
      Object classRef = processClass(visitor, t, fieldCache.getFields(t));
      Object[] objs = (Object[])obj;
      Object[] refs = new Object[length+1];
      for (int i = 0; i < length; i++) {
        refs[i] = addChild(objs[i]);
      }
      refs[length] = classRef;
      node.children = refs;
    }
    return node;
  }

  private DataNode processCollection(SnapshotVisitor visitor, Object obj) throws IOException, IllegalAccessException {
    DataNode node = factory.make((byte) 3, obj);
    try {
      Object[] elements = cs.getChildren((Collection<?>) obj, fieldCache);

      int length = elements.length;
      Object[] children = new Object[length+1];
      for (int i = 0; i < length; i++) {
        Object e = elements[i];

        // Reports each element to folding with the collection as its holder before the element is
        // queued.
        folding.foldInternalPath(obj, e);
        children[i] = addChild(e);
      }

      children[length] = processClass(visitor, obj.getClass(), fieldCache.getFields(obj.getClass()));
      node.children = children;
      return node;
    } catch (Exception e) {
      return processObject(visitor, obj, obj.getClass());
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private DataNode processMap(SnapshotVisitor visitor, Object obj) throws IOException, IllegalAccessException {
    DataNode node = factory.make((byte) 2, obj);
    try {
      CollectionSupport.Entries es = cs.getEntries(obj, fieldCache);
      int mapSize = es.size;
      node.childrenNames = new String[mapSize];
      Object[] children = new Object[mapSize + 1];
      for (int i = 0; i < es.size; i++) {
        Object key = es.keys[i];
        Object ref = es.values[i];
        Object entry = es.entries[i];
        node.childrenNames[i] = DataUtil.toValue(key);
        // Null, direct or bare Object keys are kept only as their text name, so the value sits
        // straight in that key's slot; other keys get a synthetic entry node holding both key and
        // value references.
        if (key == null || DataUtil.isDirect(key.getClass()) || key.getClass() == Object.class) {
          folding.foldInternalPath(obj, ref);
          children[i] = addChild(ref);
        } else {
          folding.foldInternalPath(obj, entry);
          folding.foldInternalPath(entry, key);
          folding.foldInternalPath(entry, ref);

          // Constructing a faked type:
          DataNode entryNode = factory.makeMapEntry(entry, ref);
          entryNode.childrenNames = new String[2];
          entryNode.childrenNames[0] = "key";
          entryNode.childrenNames[1] = "value";
          Object[] entryPair = new Object[2];
          entryNode.children = entryPair;
          entryPair[0] = addChild(key);
          entryPair[1] = addChild(ref);
          // Visits the entry node here because it never passes through process.
          visitor.visitDataNode(entryNode);
          children[i] = entryNode;
        }
      }
      // Stores the map's class reference in the slot after the last entry.
      children[mapSize] = processClass(visitor, obj.getClass(), fieldCache.getFields(obj.getClass()));
      node.children = children;
      return node;
    } catch (Exception e) {
      return( processObject(visitor, obj, obj.getClass()) );
    }
  }

  /**
   * Put a reference for a leaf into a stack for a later processing.
   * @param child
   */
  private Object addChild(Object child) {
    // Queued or already seen objects become HashCode markers, while null and direct values refused
    // by putStack stay inline.
    if (putStack(child)) {
      return HashCode.of(child);
    }
    return child;
  }

  private boolean putStack(Object o) {
    // Class and String are exempt from the direct-type shortcut, so they are queued and get nodes
    // of their own.
    if (o == null || (o.getClass() != Class.class && o.getClass() != String.class && DataUtil.isDirect(o.getClass()))) {
      return false;
    }
    // Returns true for an already seen object so the caller stores a marker, but no second copy is
    // queued.
    if (visited.check(o)) {
      return true;
    }
    // Class loaders are referenced but never queued for processing.
    if (o instanceof ClassLoader) {
      return true;
    }
    stackIndex++;
    if (stackIndex >= stack.length) {
      int newLen = stack.length * 2;
      Object[] newStack = new Object[newLen];
      System.arraycopy(stack, 0, newStack, 0, stack.length);
      stack = newStack;
    }
    stack[stackIndex] = o;
    return true;
  }
}
