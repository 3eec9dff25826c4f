package org.zeroturnaround.jrebel.websphere.jaxrs.internal;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Reads the application path of a JAX-RS application class as the server would, for the patched
 * EndpointInfo.
 */
public class WebsphereJAXRSHelper {

  /**
   * @return the value of the class's ApplicationPath annotation (javax or jakarta), passed through
   *         the server's UriEncoder.encodePath where it has one, as a servlet mapping ("/path/*");
   *         null when the class has none.
   */
  public static String getApplicationPathValue(Class<?> clazz, Class<?> uriEncoder) {
    String value = null;
    for (Annotation a : clazz.getAnnotations()) {
      String name = a.annotationType().getName();
      if ("javax.ws.rs.ApplicationPath".equals(name) || "jakarta.ws.rs.ApplicationPath".equals(name)) {
        value = (String) invoke(a.annotationType(), "value", a);
        break;
      }
    }
    if (value == null)
      return null;
    if (uriEncoder != null) {
      Object encoded = invoke(uriEncoder, "encodePath", null, value);
      if (encoded instanceof String)
        value = (String) encoded;
    }
    // the servlet mapping form, as JrRestEasyReloader maps an application path
    if (!value.startsWith("/"))
      value = "/" + value;
    if (!value.endsWith("/*"))
      value += value.endsWith("/") ? "*" : "/*";
    return value;
  }

  private static Object invoke(Class<?> type, String name, Object target, Object... args) {
    for (Method m : type.getMethods()) {
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
        try {
          return m.invoke(target, args);
        }
        catch (Exception e) {
          return null;
        }
      }
    }
    return null;
  }
}
