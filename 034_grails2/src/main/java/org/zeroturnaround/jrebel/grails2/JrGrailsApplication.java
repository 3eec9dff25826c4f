package org.zeroturnaround.jrebel.grails2;

/**
 * Defines interface for application to interact with Grails2Reloader
 */
public interface JrGrailsApplication {
  /**
   * Added to DefaultGrailsApplication by DefaultGrailsApplicationCBP, together with this method.
   */
  Grails2Reloader getReloader();
}
