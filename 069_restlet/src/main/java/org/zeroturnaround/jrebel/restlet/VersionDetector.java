package org.zeroturnaround.jrebel.restlet;

import org.zeroturnaround.javarebel.util.FirstFoundVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MavenVersionDetector;

public class VersionDetector extends FirstFoundVersionDetector {

  /**
   * Tried in order: the package implementation version, then Maven metadata of the Restlet core
   * artifact under the group names of its editions.
   */
  public VersionDetector(Class<?> target) {
    super(new FrameworkVersionDetector[] {
        FrameworkVersionDetectors.byPackageImpl(target),
        new MavenVersionDetector(target, "org.restlet", "org.restlet"),
        new MavenVersionDetector(target, "org.restlet.jee", "org.restlet"),
        new MavenVersionDetector(target, "org.restlet.jse", "org.restlet")
    });
  }
}
