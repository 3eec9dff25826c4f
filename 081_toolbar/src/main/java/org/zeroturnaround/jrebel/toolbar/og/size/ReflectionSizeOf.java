/*
 * Estimates an object's shallow size by reflection, using fixed primitive widths plus a reference
 * width and header size chosen once from os.arch, rounded up to 8 bytes. Arrays are sized from
 * their length and component width on every call. Other objects are sized from the fields
 * FieldCache supplies, and each class's result is memoized in classSizes. Null measures 0.
 */
package org.zeroturnaround.jrebel.toolbar.og.size;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.IdentityHashMap;
import java.util.Map;

import org.zeroturnaround.jrebel.toolbar.og.reflect.FieldCache;

public final class ReflectionSizeOf implements SizeOf {
  
  static int REFERENCE_SIZE;
  static int HEADER_SIZE;
  
  private static final int LONG_SIZE = 8;
  private static final int INT_SIZE = 4;
  private static final int BYTE_SIZE = 1;
  private static final int CHAR_SIZE = 2;
  private static final int BOOLEAN_SIZE = 1;
  private static final int SHORT_SIZE = 2;
  private static final int FLOAT_SIZE = 4;
  private static final int DOUBLE_SIZE = 8;
  
  private static final int ALIGNMENT = 8;
  
  static {
    // Any architecture string containing "64" selects 8-byte references and a 16-byte header;
    // every other value selects 4 and 8.
    if (System.getProperties().get("os.arch").toString().contains("64")) {
      REFERENCE_SIZE = 8;
      HEADER_SIZE = 16;
    }
    else {
      REFERENCE_SIZE = 4;
      HEADER_SIZE = 8;
    }
  }
  
  private final FieldCache fieldCache;
  
  private final Map<Class<?>, Integer> classSizes = new IdentityHashMap<Class<?>, Integer>();
  
  public ReflectionSizeOf(FieldCache fieldCache) {
    this.fieldCache = fieldCache;
  }
  
  public final long sizeOf(final Object o) {
    if (o == null) {
      return 0;
    }
    
    final Class<?> clazz = o.getClass();
    
    long size;
    if (clazz.isArray()) {
      // Header plus a 4-byte length plus the elements; on 64-bit, int[3] gives 16+4+12 = 32, and
      // an Object[2] uses the reference width, 16+4+16 = 36.
      size = HEADER_SIZE + INT_SIZE
          + Array.getLength(o) * getBaseSize(clazz.getComponentType());
      
      // align on 8 bytes
      if (size % ALIGNMENT != 0) {
        // Rounds up to the next multiple of 8, e.g. 36 becomes 8*4+8 = 40.
        size = ALIGNMENT * (size / ALIGNMENT) + ALIGNMENT;
      }
    }
    else {
      Integer classSize = classSizes.get(clazz);
      if (classSize != null) {
        size = classSize;
      }
      else {
        // On 64-bit, a class with one int and one reference field gives 16+4+8 = 28, padded to 32;
        // classes FieldCache reports as empty measure only the header.
        size = HEADER_SIZE;
        
        Field[] classFields = fieldCache.getFields(clazz);
        for (Field field : classFields) {
          final Class<?> type = field.getType();
          if (type.isPrimitive()) {
            size += getBaseSize(type);
          }
          else {
            size += REFERENCE_SIZE;
          }
        }
        
        // Alignment
        if (size % ALIGNMENT != 0) {
          size = ALIGNMENT * (size / ALIGNMENT) + ALIGNMENT;
        }
        
        // Stored per class, so later instances of the class skip the field scan.
        classSizes.put(clazz, (int) size);
      }
    }
    
    return size;
  }
  
  /**
   * Every type that is not one of the eight primitives, class or generic, falls through to the
   * reference width.
   */
  static long getBaseSize(final Type type) {
    if (type == Long.TYPE) {
      return LONG_SIZE;
    }
    else if (type == Integer.TYPE) {
      return INT_SIZE;
    }
    else if (type == Byte.TYPE) {
      return BYTE_SIZE;
    }
    else if (type == Boolean.TYPE) {
      return BOOLEAN_SIZE;
    }
    else if (type == Character.TYPE) {
      return CHAR_SIZE;
    }
    else if (type == Short.TYPE) {
      return SHORT_SIZE;
    }
    else if (type == Float.TYPE) {
      return FLOAT_SIZE;
    }
    else if (type == Double.TYPE) {
      return DOUBLE_SIZE;
    }
    return REFERENCE_SIZE;
  }
  
}
