package org.zeroturnaround.jrebel.openwebbeans.openejb;

/**
 * Tells whether OpenEJB is there for the plug-in's classes, so code shared with plain
 * OpenWebBeans (xbean archives and finders) touches OpenEjbReloader only when it can link.
 */
public class OpenEjbDetector {

  private static volatile Boolean hasOpenEjb;

  public static boolean hasOpenEjb() {
    Boolean result = hasOpenEjb;
    if (result == null) {
      result = OpenEjbDetector.class.getClassLoader().getResource("org/apache/openejb/OpenEJB.class") != null;
      hasOpenEjb = result;
    }
    return result;
  }
}
