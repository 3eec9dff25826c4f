package org.zeroturnaround.jrebel.openwebbeans.openejb;

/**
 * Added to TomEE's OpenEJBContextConfig by OpenEJBContextConfigCBP, so a reload can rescan the web
 * application with a new temporary class loader.
 */
public interface JrOpenEJBContextConfig {

  ClassLoader jrGetTempClassLoader();

  void jrSetTempClassLoader(ClassLoader classLoader);

  void configureStart();
}
