/*
 * Classifies values for graph building. isLeaf treats null, strings, boxed primitives and Class
 * objects as leaves, and of wraps a value in the matching representation.
 */
package org.zeroturnaround.jrebel.toolbar.og;

import java.lang.reflect.Type;

public class Repr {
  
  public static boolean isLeaf(Object o) {
    return o == null || isLeafType(o.getClass());
  }
  
  public static boolean isLeafType(Type t) {
    if (t == String.class) return true;
    if (t == Boolean.class) return true;
    if (t == Byte.class) return true;
    if (t == Character.class) return true;
    if (t == Short.class) return true;
    if (t == Integer.class) return true;
    if (t == Long.class) return true;
    if (t == Double.class) return true;
    if (t == Float.class) return true;
    if (t == Class.class) return true;
    return false;
  }

  /**
   * The order matters here. Strings are returned as they are. Primitive arrays must be tested
   * before the general array check, because casting int[] to Object[] would throw. All other
   * objects go to ORepr.of.
   */
  public static Object of(Object o) {
    Class<?> clazz = o.getClass();
    if (String.class == clazz) return o; 
    if (isPrimitiveArray(clazz)) return new PARepr(o);
    if (clazz.isArray()) return new ARepr((Object[]) o);
    return ORepr.of(o);
  }

  public static boolean isPrimitiveArray(Class<?> clazz) {
    return clazz.isArray() && clazz.getComponentType().isPrimitive();
  }

}
