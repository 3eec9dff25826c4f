/*
 * Serves toolbar diagnostics for browsing the current HTTP session's contents. The caller stores
 * the request in a thread-local through setCurrentRequest, and getDiagnosticsInfo then consumes
 * and clears it. With one parameter it lists each session attribute with its class, a size from
 * MemoryUsageCalculator, and either its value or a ref. A ref is the hex identity hash. With more
 * parameters, params[1] picks a session or servlet-context attribute by ref, each later parameter
 * steps into a field or array element with that ref, and the result describes the fields or the
 * first 100 elements of the object reached. Lookup misses come back as "error" entries.
 */
package org.zeroturnaround.jrebel.toolbar.providers;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.javarebel.DiagnosticsInfoProvider;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.toolbar.MemoryUsageCalculator;
import org.zeroturnaround.jrebel.toolbar.RequestNeeded;

public class SessionDataProvider implements DiagnosticsInfoProvider, RequestNeeded {

  protected static final Logger logger = LoggerFactory.getLogger("Toolbar");

  /**
   * Thread-local so concurrent requests stay apart; getDiagnosticsInfo removes it on read, so a
   * pooled thread does not reuse a stale request.
   */
  private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

  public static final String ID = "sessionData";

  /**
   * Boxed primitives and String are shown by value through toString rather than as a ref, and
   * findObject does not search inside them.
   */
  private static final Set<Class<?>> direct = new HashSet<Class<?>>();

  static {
    direct.add(Boolean.class);
    direct.add(Byte.class);
    direct.add(Character.class);
    direct.add(Short.class);
    direct.add(Integer.class);
    direct.add(Long.class);
    direct.add(Double.class);
    direct.add(Float.class);
    direct.add(String.class);
  }

  public void setCurrentRequest(HttpServletRequest req) {
    currentRequest.set(req);
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public DiagnosticsInfo getDiagnosticsInfo(String[] params) {
    // Only the length is checked; params[0] itself is not read in this class.
    if (params == null || params.length < 1) {
      return null;
    }

    logger.debug("GetDiagnosticsInfo: " + Arrays.toString(params));

    HttpServletRequest req = currentRequest.get();
    currentRequest.remove();
    // getSession(false) avoids creating a session just to inspect it.
    HttpSession session = req != null ? req.getSession(false) : null;
    if (session == null) {
      return new DiagnosticsInfo("error", "No session found");
    }

    if (params.length > 1) {
      Object o = locateObject(session, params);
      logger.debug("Found object: " + o);
      // locateObject reports misses as a DiagnosticsInfo, which is passed straight back.
      if (o instanceof DiagnosticsInfo) {
        return (DiagnosticsInfo) o;
      }
      return getDiagnosticsObjectTrace(o);
    } else {
      // let's get session object
      return getSessionRoot(session);
    }
  }

  private DiagnosticsInfo getSessionRoot(HttpSession session) {

    List<DiagnosticsInfo> children = new ArrayList<DiagnosticsInfo>();
    DiagnosticsInfo pd = null;

    // The first child is the session's own ref.
    children.add(new DiagnosticsInfo("ref", getId(session)));

    Enumeration<String> e = session.getAttributeNames();
    while (e.hasMoreElements()) {
      String name = e.nextElement();

      Object value = session.getAttribute(name);
      pd = new DiagnosticsInfo("session");
      pd.addChild(new DiagnosticsInfo("name", name));

      if (value == null) {
        pd.addChild(new DiagnosticsInfo("null"));
      } else {
        if (value.getClass().isArray()) {
          // Array types show the component type and length, e.g. "java.lang.String [3]".
          pd.addChild(new DiagnosticsInfo("class", value.getClass().getComponentType().getName() + " [" + Array.getLength(value) + "]"));
          pd.addChild(new DiagnosticsInfo("classname", value.getClass().getComponentType().getSimpleName() + " [" + Array.getLength(value) + "]"));
        } else {
          pd.addChild(new DiagnosticsInfo("class", value.getClass().getName()));
          pd.addChild(new DiagnosticsInfo("classname", value.getClass().getSimpleName()));
        }
        // Each attribute is sized separately, and each size call can block for up to about 1.5
        // seconds.
        pd.addChild(new DiagnosticsInfo("size", MemoryUsageCalculator.sizeOf(value)));
        // Primitive or String
        if (value.getClass().isPrimitive() || direct.contains(value.getClass())) {
          pd.addChild(new DiagnosticsInfo("value", value.toString()));
        } else {
          pd.addChild(new DiagnosticsInfo("ref", getId(value)));
        }
      }

      children.add(pd);
    }
    return new DiagnosticsInfo(getId(), children);
  }

  /**
   * Searches session attributes first and then servlet context attributes; the first value whose
   * ref equals params[1] wins.
   */
  private Object locateObject(HttpSession session, String[] params) {
    logger.debug("Locating Object");
    // locate session element
    Object o = null;

    Enumeration<String> e = session.getAttributeNames();
    while (e.hasMoreElements() && o == null) {
      String name = e.nextElement();

      Object value = session.getAttribute(name);

      String id = getId(value);

      if (id.equals(params[1])) {
        o = value;
      }
    }

    e = session.getServletContext().getAttributeNames();
    while (e.hasMoreElements() && o == null) {
      String name = e.nextElement();

      Object value = session.getServletContext().getAttribute(name);

      String id = getId(value);

      if (id.equals(params[1])) {
        o = value;
      }
    }

    if (o == null) {
      // not found
      return new DiagnosticsInfo("error", "Session attribute with id '" + params[1] + "' not found");
    }

    logger.debug("Initial object: " + o);

    // locate inner elements
    for (int i = 2; i < params.length; i++) {
      // Each later parameter is resolved against the object found so far. For params {x, "1a2b",
      // "3c4d"}, the attribute with ref 1a2b is found first, then its field or element with ref
      // 3c4d.
      o = findObject(o, params[i]);
      if (o == null) {
        // not found
        return new DiagnosticsInfo("error", "Object with id '" + params[i] + "' not found");
      }
    }

    return o;
  }

  private Object findObject(Object o, String id) {
    logger.debug("Find Object from o: " + id);
    // Boxed and String values have no fields to descend into.
    if (direct.contains(o.getClass()) || o == null) {
      // string or primitive
      return null;
    }

    // An id equal to the current object's own ref returns that object.
    if (id.equals(getId(o))) {
      return o;
    }

    Class<?> klazz = o.getClass();

    if (klazz.isArray()) {
      // search from array
      return findFromArray(o, id);

    } else {
      Object t = findFromObject(klazz, o, id);
      if (t != null) {
        return t;
      }
    }

    // nothing found
    return null;
  }

  /**
   * Looks only at direct elements, one level deep. A null element has ref "0", because the
   * identity hash of null is 0.
   */
  private Object findFromArray(Object o, String id) {
    int len = Array.getLength(o);
    for (int i = 0; i < len; i++) {
      Object el = Array.get(o, i);
      if (id.equals(getId(el))) {
        return el;
      }
    }
    return null;
  }

  /**
   * Checks declared fields, static ones included, from the runtime class up to Object. The skip
   * test uses the declared field type, and a field that cannot be read is logged and passed over.
   */
  private Object findFromObject(Class<?> klazz, Object o, String id) {
    while (!Object.class.equals(klazz)) {
      logger.debug("Class " + klazz);
      Field[] fs = klazz.getDeclaredFields();
      for (int i = 0; i < fs.length; i++) {
        logger.debug("Field: " + fs);

        if (direct.contains(fs[i].getType())) {
          continue;
        }

        try {
          fs[i].setAccessible(true);
          Object t = fs[i].get(o);
          if (id.equals(getId(t))) {
            return t;
          }
        } catch (Exception e) {
          logger.error(e);
        }
      }
      klazz = klazz.getSuperclass();
    }
    return null;
  }

  /**
   * Always lists the ref and class name first, then either elements or fields.
   */
  private DiagnosticsInfo getDiagnosticsObjectTrace(Object o) {
    logger.debug("getDiagnosticsObjectTrace");
    Class<?> klazz = o.getClass();
    logger.debug("Class: " + klazz);

    List<DiagnosticsInfo> result = new ArrayList<DiagnosticsInfo>();

    result.add(new DiagnosticsInfo("ref", getId(o)));
    result.add(new DiagnosticsInfo("class", klazz.getName()));

    logger.debug("is array? " + klazz.isArray());

    if (klazz.isArray()) {
      result.addAll(handleArray(o));
    } else {
      result.addAll(handleObject(o, klazz));
    }
    return new DiagnosticsInfo(getId(), result);
  }

  private List<DiagnosticsInfo> handleArray(Object arr) {
    List<DiagnosticsInfo> result = new ArrayList<DiagnosticsInfo>();
    DiagnosticsInfo field;
    // iterate array and fetch references
    int len = Array.getLength(arr);
    // Lists only the first 100 elements; longer arrays are truncated without a marker.
    if (len > 100) {
      len = 100;
    }

    for (int i = 0; i < len; i++) {
      Object el = Array.get(arr, i);

      field = new DiagnosticsInfo("field");
      field.addChild(new DiagnosticsInfo("name", "[" + i + "]"));
      // Elements are reported with the same shape as fields, as public, non-static and non-final,
      // so the client can render both alike.
      field.addChild(new DiagnosticsInfo("visibility", "public"));

      field.addChild(new DiagnosticsInfo("isStatic", "false"));
      field.addChild(new DiagnosticsInfo("isFinal", "false"));

      if (el == null) {
        field.addChild(new DiagnosticsInfo("null"));
      } else {
        if (el.getClass().isArray()) {
          field.addChild(new DiagnosticsInfo("class", el.getClass().getComponentType().getName() + " [" + Array.getLength(el) + "]"));
          field.addChild(new DiagnosticsInfo("classname", el.getClass().getComponentType().getSimpleName() + " [" + Array.getLength(el) + "]"));
        } else {
          field.addChild(new DiagnosticsInfo("class", el.getClass().getName()));
          field.addChild(new DiagnosticsInfo("classname", el.getClass().getSimpleName()));
        }
        field.addChild(new DiagnosticsInfo("size", MemoryUsageCalculator.sizeOf(el)));
        // Primitive or String
        if (el.getClass().isPrimitive() || direct.contains(el.getClass())) {
          field.addChild(new DiagnosticsInfo("value", el.toString()));
        } else {
          field.addChild(new DiagnosticsInfo("ref", getId(el)));
        }
      }
      result.add(field);

    }
    return result;
  }

  /**
   * Walks from the runtime class up through every superclass until getSuperclass returns null. It
   * includes static fields, which are read through the same instance.
   */
  private List<DiagnosticsInfo> handleObject(Object o, Class<?> klazz) {
    List<DiagnosticsInfo> result = new ArrayList<DiagnosticsInfo>();
    DiagnosticsInfo field;
    String visibility;
    // iterate the whole class hierarchy
    while (klazz != null) {
      Field[] fs = klazz.getDeclaredFields();
      logger.debug("Fields: " + Arrays.toString(fs));
      for (int i = 0; i < fs.length; i++) {
        field = new DiagnosticsInfo("field");
        field.addChild(new DiagnosticsInfo("name", fs[i].getName()));
        visibility = "";
        int flags = fs[i].getModifiers();
        if (Modifier.isPublic(flags)) {
          visibility = "public";
        } else if (Modifier.isPrivate(flags)) {
          visibility = "private";
        } else if (Modifier.isProtected(flags)) {
          visibility = "protected";
        } else {
          // package protected
          visibility = "packageProtected";
        }
        field.addChild(new DiagnosticsInfo("visibility", visibility));

        field.addChild(new DiagnosticsInfo("isStatic", String.valueOf(Modifier.isStatic(flags))));
        field.addChild(new DiagnosticsInfo("isFinal", String.valueOf(Modifier.isFinal(flags))));

        try {
          fs[i].setAccessible(true);
          Object t = fs[i].get(o);
          if (t == null) {
            field.addChild(new DiagnosticsInfo("null"));
          } else {
            // Class and value decisions use the field's declared type rather than the runtime
            // class of the value; a primitive field's value arrives boxed and is shown through
            // toString.
            if (fs[i].getType().isArray()) {
              field.addChild(new DiagnosticsInfo("class", fs[i].getType().getComponentType().getName() + " [" + Array.getLength(t) + "]"));
              field.addChild(new DiagnosticsInfo("classname", fs[i].getType().getComponentType().getSimpleName() + " [" + Array.getLength(t) + "]"));
            } else {
              field.addChild(new DiagnosticsInfo("class", fs[i].getType().getName()));
              field.addChild(new DiagnosticsInfo("classname", fs[i].getType().getSimpleName()));
            }
            field.addChild(new DiagnosticsInfo("size", MemoryUsageCalculator.sizeOf(t)));
            // Primitive or String
            if (fs[i].getType().isPrimitive() || direct.contains(fs[i].getType())) {
              field.addChild(new DiagnosticsInfo("value", t.toString()));
            } else {
              logger.debug("Adding reference value");
              field.addChild(new DiagnosticsInfo("ref", getId(t)));
            }
          }
        } catch (Exception e) {
          // If reading fails, the entry keeps its name and modifiers but has no value, class or
          // size.
          logger.error(e);
        }

        result.add(field);
      }
      klazz = klazz.getSuperclass();
    }
    return result;
  }

  /**
   * Hex form of the identity hash, e.g. 255 becomes "ff". Distinct objects can share one, and
   * every lookup returns the first match.
   */
  private String getId(Object o) {
    return Integer.toHexString(System.identityHashCode(o));
  }

}
