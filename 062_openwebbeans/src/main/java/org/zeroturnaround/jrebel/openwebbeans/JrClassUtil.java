package org.zeroturnaround.jrebel.openwebbeans;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * Type checks for finding the beans whose injection points a changed bean may satisfy.
 */
public class JrClassUtil {

  /**
   * Whether a bean of the given API type can be injected into a point of the required type: raw
   * classes by assignability, parameterized types also by equal type arguments.
   */
  public static boolean isAssignable(Type beanType, Type requiredType) {
    Class<?> beanClass = rawType(beanType);
    Class<?> requiredClass = rawType(requiredType);
    if (beanClass == null || requiredClass == null || !requiredClass.isAssignableFrom(beanClass)) {
      return false;
    }
    if (requiredType instanceof ParameterizedType && beanType instanceof ParameterizedType && beanClass == requiredClass) {
      return Arrays.equals(((ParameterizedType) beanType).getActualTypeArguments(), ((ParameterizedType) requiredType).getActualTypeArguments());
    }
    return true;
  }

  private static Class<?> rawType(Type type) {
    if (type instanceof Class) {
      return (Class<?>) type;
    }
    if (type instanceof ParameterizedType) {
      return rawType(((ParameterizedType) type).getRawType());
    }
    return null;
  }
}
