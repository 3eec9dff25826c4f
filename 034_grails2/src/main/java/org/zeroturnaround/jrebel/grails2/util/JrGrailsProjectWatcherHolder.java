/*
 * Keeps a single JrGrailsProjectWatcher in a static field, set by
 * Grails2Util.initGrailsProjectWatcher; getInstance returns null until that runs.
 */
package org.zeroturnaround.jrebel.grails2.util;

import org.zeroturnaround.jrebel.grails2.JrGrailsProjectWatcher;

public class JrGrailsProjectWatcherHolder {
  private static JrGrailsProjectWatcher jrGrailsProjectWatcher;

  public static JrGrailsProjectWatcher getInstance() {
    return jrGrailsProjectWatcher;
  }

  public static void setInstance(JrGrailsProjectWatcher jrGrailsProjectWatcher) {
    JrGrailsProjectWatcherHolder.jrGrailsProjectWatcher = jrGrailsProjectWatcher;
  }
}
