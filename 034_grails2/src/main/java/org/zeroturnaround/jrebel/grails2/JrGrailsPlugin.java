package org.zeroturnaround.jrebel.grails2;

import org.codehaus.groovy.grails.commons.GrailsApplication;

/**
 * Added to a Grails plugin class (DomainClassGrailsPluginCBP) that wants to hear of changed
 * classes its watch patterns don't cover.
 */
public interface JrGrailsPlugin {
  boolean hasInterestInClassChange(GrailsApplication application, Class clazz);
}
