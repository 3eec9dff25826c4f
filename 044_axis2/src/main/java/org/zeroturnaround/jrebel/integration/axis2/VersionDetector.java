/*
 * Detects the Axis2 version of a given class by trying the package implementation version first
 * and then Maven metadata for org.apache.axis2:axis2-kernel, in that order.
 */
package org.zeroturnaround.jrebel.integration.axis2;

import org.zeroturnaround.javarebel.util.FirstFoundVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MavenVersionDetector;

public class VersionDetector extends FirstFoundVersionDetector {

  public VersionDetector(Class<?> target) {
    super(
        new FrameworkVersionDetector[]{
            FrameworkVersionDetectors.byPackageImpl(target),
            new MavenVersionDetector(target, "org.apache.axis2", "axis2-kernel")
        }
    );
  }
}
