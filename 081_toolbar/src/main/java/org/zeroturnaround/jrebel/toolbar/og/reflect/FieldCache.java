/*
 * Collects, per class, the non-static fields declared by that class and each superclass below
 * Object, makes them accessible, and memoizes the resulting array. getFieldNames and getField both
 * go through getFields, so names and lookups follow the same filtered order. The constructor seeds
 * each class from SessionBoundary.filteredClasses with an empty array, so those classes report no
 * fields and are never reflected on. Both maps compare classes by identity.
 */
package org.zeroturnaround.jrebel.toolbar.og.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.jrebel.toolbar.providers.session.SessionBoundary;

public final class FieldCache {
  /**
   * True unless the system property is exactly "false", so a missing property means transient
   * fields are skipped.
   */
  private static final boolean ignoreTransient = !"false".equals(System.getProperty("rebel.toolbar.ignore_transient_fields"));
  private final Map<Class<?>, Field[]> cacheFields = new IdentityHashMap<Class<?>, Field[]>();
  private final Map<Class<?>, String[]> cacheFieldNames = new IdentityHashMap<Class<?>, String[]>();

  public FieldCache() {
    // Pre-prime this with classes that contain types that cannot or should
    // not be inspected.
    for (Class<?> clazz : SessionBoundary.filteredClasses()) {
      cacheFields.put(clazz, new Field[0]);
    }
  }

  public Field[] getFields(final Class<?> clazz) {
    Field[] cachedFields = cacheFields.get(clazz);
    if (cachedFields == null) {
      // We use a list so we can get expected order of fields.
      List<Field> fieldList = new ArrayList<Field>();
      Class<?> klass = clazz;
      // Walks from the class up its superclass chain, so a subclass's fields come before its
      // parent's; interfaces and primitives stop at once because their superclass is null.
      while (Object.class != klass && klass != null) {
        Field[] fields = klass.getDeclaredFields();
        for (Field f : fields) {
          if (!Modifier.isStatic(f.getModifiers())) {
            // Transient fields are kept when the class being walked is itself a Collection or Map,
            // so only non-collection classes lose them.
            if (ignoreTransient && Modifier.isTransient(f.getModifiers()) && !Collection.class.isAssignableFrom(klass) && !Map.class.isAssignableFrom(klass)) {
              continue;
            }
            f.setAccessible(true);
            fieldList.add(f);
          }
        }
        klass = klass.getSuperclass();
      }

      cachedFields = fieldList.toArray(new Field[fieldList.size()]);
      // Later calls return this same array instance, so callers must not modify it.
      cacheFields.put(clazz, cachedFields);
    }
    return cachedFields;
  }

  public String[] getFieldNames(final Class<?> clazz) {
    String[] fieldNames = cacheFieldNames.get(clazz);
    if (fieldNames == null) {
      final Field[] fields = getFields(clazz);
      fieldNames = new String[fields.length];
      for (int i = 0; i < fields.length; i++) {
        fieldNames[i] = fields[i].getName();
      }
      cacheFieldNames.put(clazz, fieldNames);
    }
    return fieldNames;
  }

  /**
   * Linear search over the cached order, so a subclass field hides a same-named superclass field;
   * returns null when nothing matches.
   */
  public Field getField(final Class<?> clazz, String name) {
    for (Field field : getFields(clazz)) {
      if (name.equals(field.getName())) {
        return field;
      }
    }
    return null;
  }

} // end: FieldCache
