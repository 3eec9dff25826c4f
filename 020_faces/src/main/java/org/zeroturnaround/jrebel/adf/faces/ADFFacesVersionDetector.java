/*
 * Reports the framework version found in the main manifest attributes for the target class,
 * preferring Oracle-Version and falling back to Implementation-Version.
 */
package org.zeroturnaround.jrebel.adf.faces;

import java.util.jar.Attributes;

import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;

/**
 * Detects the ADF Faces version from the manifest of the jar holding the target class.
 * 
 */
public class ADFFacesVersionDetector implements FrameworkVersionDetector {

  private final Class<?> target;

  public ADFFacesVersionDetector(Class<?> target) {
    this.target = target;
  }

  public String detectVersion() {
    try {
      Attributes attributes = FrameworkVersionDetectors.manifest(target).getMainAttributes();
      String version = attributes.getValue("Oracle-Version");
      if (version != null)
        return version;
      return attributes.getValue("Implementation-Version");
    } catch (Exception ex) {
      // A missing manifest or any other failure returns null rather than throwing.
      return null;
    }
  }
}
