/*
 * Caches, per class, the instance fields that reflection follows when walking an object graph.
 * getFields collects the non-static fields up the superclass chain, makes them accessible and
 * stores the array keyed by class identity. getField searches that array by name.
 */
package org.zeroturnaround.jrebel.toolbar.providers.session.objectsize;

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
   * Seeds empty arrays for the filtered classes and for SessionTreeCalculator, so instances of
   * those classes expose no fields and are never scanned.
   */
  public FieldCache() {
    for (Class<?> clazz: SessionBoundary.filteredClasses()) {
      cacheFields.put(clazz, new Field[0]);
    }
    cacheFields.put(SessionTreeCalculator.class, new Field[0]);
  }

  /**
   * Transient fields are skipped unless this system property is exactly "false".
   */
  private static final boolean ignoreTransient = !"false".equals(System.getProperty("rebel.toolbar.ignore_transient_fields"));
  private final Map<Class<?>, Field[]> cacheFields = new IdentityHashMap<Class<?>, Field[]>();

  public Field[] getFields(Class<?> clazz) {
    Field [] cachedFields = cacheFields.get(clazz);
    if (cachedFields == null) {
      List<Field> fieldList = new ArrayList<Field>();
      Class<?> klass = clazz;
      // Stops before Object, or at null, which getSuperclass returns for interfaces and primitive
      // types.
      while (Object.class != klass && klass != null) {
        Field[] fields = klass.getDeclaredFields();
        for (Field f: fields) {
          if (!Modifier.isStatic(f.getModifiers())) {
            // Transient fields declared in a Collection or Map class are kept even when transients
            // are ignored.
            if (!ignoreTransient || !Modifier.isTransient(f.getModifiers()) || Collection.class.isAssignableFrom(klass) || Map.class.isAssignableFrom(klass)) {
              f.setAccessible(true);
              fieldList.add(f);
            }
          }
        }
        klass = klass.getSuperclass();
      }
      cachedFields = fieldList.toArray(new Field[fieldList.size()]);
      cacheFields.put(clazz, cachedFields);
    }
    return cachedFields;
  }

  /**
   * Returns the first field with that name, checking subclass fields before superclass ones, or
   * null if there is none.
   */
  public Field getField(Class<?> clazz, String name) {
    Field[] fields = getFields(clazz);
    for (Field field: fields) {
      if (name.equals(field.getName())) { 
        return field;
      }
    }
    return null;
  }
}
