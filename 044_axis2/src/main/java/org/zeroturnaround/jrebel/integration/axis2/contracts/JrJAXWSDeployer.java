package org.zeroturnaround.jrebel.integration.axis2.contracts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implemented by the patched JAXWSDeployer.
 */
public interface JrJAXWSDeployer {

  /**
   * The original deployServicesInWARClassPath; a null dir and list keep its own scan.
   */
  void __deployServicesInWARClassPath(File originalDir, List<String> rebelFoundClasses);

  ArrayList<String> getClassesInWebInfDirectory(File dir);
}
