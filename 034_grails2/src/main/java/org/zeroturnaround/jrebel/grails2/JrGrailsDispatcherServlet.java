package org.zeroturnaround.jrebel.grails2;

/**
 * Added to GrailsDispatcherServlet by GrailsDispatcherServletCBP, so the reloader can reach the
 * application the servlet serves.
 */
public interface JrGrailsDispatcherServlet {
  /**
   * Returns null when the servlet's application is not a JrGrailsApplication.
   */
  JrGrailsApplication getJrApplication();
}
