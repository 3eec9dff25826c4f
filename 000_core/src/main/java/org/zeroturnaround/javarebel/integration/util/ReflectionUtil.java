package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reads fields and calls methods that the caller can't reach in code (private or of classes it
 * doesn't compile against), looking through the superclasses. The invoke forms take a fixed
 * number of arguments, so code that javassist compiles can call them.
 */
public class ReflectionUtil {

  /** Makes the field, method or constructor accessible despite its modifiers. */
  public static void setAccessible(AccessibleObject member) {
    member.setAccessible(true);
  }

  /** @return the value of the named field of the object, or of the named static field of a class. */
  public static Object getFieldValue(Object target, String fieldName) {
    try {
      if (target instanceof Class) {
        Field f = findField((Class<?>) target, fieldName);
        if (f != null && Modifier.isStatic(f.getModifiers()))
          return f.get(null);
      }
      Field f = findField(target.getClass(), fieldName);
      if (f == null)
        throw new NoSuchFieldException(fieldName + " in " + target.getClass().getName());
      return f.get(target);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void setFieldValue(Object target, String fieldName, Object value) {
    try {
      Field f = findField(target.getClass(), fieldName);
      if (f == null)
        throw new NoSuchFieldException(fieldName + " in " + target.getClass().getName());
      f.set(target, value);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Copies each field declared by the class (static ones aside) from one object to the other. */
  public static void copyDeclaredFields(Class<?> klass, Object from, Object to) {
    try {
      for (Field f : klass.getDeclaredFields()) {
        if (Modifier.isStatic(f.getModifiers()))
          continue;
        f.setAccessible(true);
        f.set(to, f.get(from));
      }
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object invoke(Object target, String methodName) {
    return invokeWith(target, methodName, new Object[0]);
  }

  public static Object invoke(Object target, String methodName, Object arg) {
    return invokeWith(target, methodName, new Object[] { arg });
  }

  public static Object invoke(Object target, String methodName, Object arg1, Object arg2) {
    return invokeWith(target, methodName, new Object[] { arg1, arg2 });
  }

  public static Object invoke(Object target, String methodName, Object arg1, Object arg2, Object arg3) {
    return invokeWith(target, methodName, new Object[] { arg1, arg2, arg3 });
  }

  private static Object invokeWith(Object target, String methodName, Object[] args) {
    Method m = findMethod(target.getClass(), methodName, args);
    if (m == null)
      throw new RuntimeException(new NoSuchMethodException(methodName + " in " + target.getClass().getName()));
    return call(m, target, args);
  }

  /** Calls the static method of the given name whose parameters take the arguments. */
  public static Object invokeStaticByArgs(Class<?> klass, String methodName, Object... args) {
    Method m = findMethod(klass, methodName, args);
    if (m == null || !Modifier.isStatic(m.getModifiers()))
      throw new RuntimeException(new NoSuchMethodException(methodName + " in " + klass.getName()));
    return call(m, null, args);
  }

  /** @return the first of the named classes that the class loader finds. */
  public static Class<?> getClassForAnyName(ClassLoader cl, String... names) throws ClassNotFoundException {
    for (String name : names) {
      try {
        return Class.forName(name, false, cl);
      }
      catch (ClassNotFoundException e) {
        // try the next
      }
    }
    throw new ClassNotFoundException(String.join(", ", names));
  }

  private static Object call(Method m, Object target, Object[] args) {
    try {
      return m.invoke(target, args);
    }
    catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      if (t instanceof RuntimeException)
        throw (RuntimeException) t;
      if (t instanceof Error)
        throw (Error) t;
      throw new RuntimeException(t);
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  private static Field findField(Class<?> klass, String name) {
    for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    return null;
  }

  private static Method findMethod(Class<?> klass, String name, Object[] args) {
    for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
          m.setAccessible(true);
          return m;
        }
      }
    }
    return null;
  }

  private static boolean accepts(Class<?>[] types, Object[] args) {
    if (types.length != args.length)
      return false;
    for (int i = 0; i < types.length; i++) {
      if (args[i] == null ? types[i].isPrimitive() : !wrap(types[i]).isInstance(args[i]))
        return false;
    }
    return true;
  }

  private static Class<?> wrap(Class<?> type) {
    if (!type.isPrimitive())
      return type;
    if (type == int.class) return Integer.class;
    if (type == long.class) return Long.class;
    if (type == boolean.class) return Boolean.class;
    if (type == byte.class) return Byte.class;
    if (type == short.class) return Short.class;
    if (type == char.class) return Character.class;
    if (type == float.class) return Float.class;
    if (type == double.class) return Double.class;
    return Void.class;
  }
}
