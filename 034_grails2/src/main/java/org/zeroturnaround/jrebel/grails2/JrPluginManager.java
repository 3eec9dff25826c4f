package org.zeroturnaround.jrebel.grails2;

import java.io.File;

/**
 * Added to AbstractGrailsPluginManager by AbstractGrailsPluginManagerCBP.
 */
public interface JrPluginManager {
  JrGrailsApplication getJrGrailsApplication();

  void informOfClassChange(File file, Class cls);
}
