package org.zeroturnaround.jrebel.grails2;

import org.codehaus.groovy.grails.commons.GrailsApplication;

/**
 * Defines interface for application to interact with Grails2Reloader
 */
public interface JrGrailsApplication extends GrailsApplication {
  /**
   * Added to DefaultGrailsApplication by DefaultGrailsApplicationCBP, together with this method.
   */
  Grails2Reloader getReloader();

  void setReloader(Grails2Reloader reloader);
}
