package org.zeroturnaround.jrebel.grails2;

import java.util.Collection;

import org.zeroturnaround.jrebel.grails2.util.FileChangeCallbackCollector;

/**
 * Added to GrailsProjectWatcher by GrailsProjectWatcherCBP, together with these methods.
 */
public interface JrGrailsProjectWatcher {
  /**
   * Names of the classes whose change events wait for their class to be loaded again.
   */
  Collection<String> getPendingClassChanges();

  void compileAll();

  FileChangeCallbackCollector getCallbackCollector();
}
