package org.zeroturnaround.jrebel.openwebbeans.openejb;

/**
 * Implemented by patched OpenEJB descriptors (web modules, web apps, session beans): jrMark keeps
 * the state as it was after the first configuration, jrReset puts it back before a reload
 * configures the application again.
 */
public interface JrResettable {

  void jrMark();

  void jrReset();
}
