/*
 * Builds an Ebean version detector from a class the caller supplies, combining four detectors in a
 * fixed array order: Maven metadata under the group ids io.ebean, org.avaje.ebean and org.avaje
 * (artifact ebean), then that class's manifest attributes.
 */
package org.zeroturnaround.jrebel.ebean;

import org.zeroturnaround.javarebel.util.FirstFoundVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MavenVersionDetector;

public class VersionDetector extends FirstFoundVersionDetector {
  public VersionDetector(Class<?> serverConfig) {
    super(
      new FrameworkVersionDetector[] {
        new MavenVersionDetector(serverConfig, "io.ebean", "ebean"),
        new MavenVersionDetector(serverConfig, "org.avaje.ebean", "ebean"),
        new MavenVersionDetector(serverConfig, "org.avaje", "ebean"),
        FrameworkVersionDetectors.byManifestAttributes(serverConfig)
      });
  }

}
