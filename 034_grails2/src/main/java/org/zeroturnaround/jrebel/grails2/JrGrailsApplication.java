package org.zeroturnaround.jrebel.grails2;

import org.springframework.context.ApplicationContext;

/**
 * Defines interface for application to interact with Grails2Reloader
 */
public interface JrGrailsApplication {
  /**
   * Added to DefaultGrailsApplication by DefaultGrailsApplicationCBP, together with this method.
   */
  Grails2Reloader getReloader();

  void setReloader(Grails2Reloader reloader);

  // implemented by DefaultGrailsApplication itself
  Class<?>[] getAllClasses();

  ClassLoader getClassLoader();

  ApplicationContext getMainContext();
}
