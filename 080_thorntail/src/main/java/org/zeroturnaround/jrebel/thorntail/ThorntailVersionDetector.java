/*
 * Resolves the Thorntail version of a given class by trying its package implementation version,
 * then Maven metadata of io.thorntail container, then bootstrap, and using the first result found.
 */
package org.zeroturnaround.jrebel.thorntail;

import org.zeroturnaround.javarebel.util.FirstFoundVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MavenVersionDetector;

public class ThorntailVersionDetector extends FirstFoundVersionDetector {

  public ThorntailVersionDetector(Class<?> target) {
    super(new FrameworkVersionDetector[]{
        FrameworkVersionDetectors.byPackageImpl(target),
        new MavenVersionDetector(target, "io.thorntail", "container"),
        new MavenVersionDetector(target, "io.thorntail", "bootstrap")
    });
  }
}
