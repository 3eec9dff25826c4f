/*
 * Reports TomEE and its version, read from the Implementation-Version of lib/tomee-catalina-*.jar.
 * One pairing is remapped: when TomEE reports 4.0.0 and lib/catalina.jar reports 7.0.27, the
 * result is 1.0.0. Type-only detection depends on the TomEE jar alone.
 */
package org.zeroturnaround.jrebel.stats.id.container.serverrules;

import java.util.Arrays;
import java.util.Collection;

import org.zeroturnaround.jrebel.stats.id.container.ContainerInfo;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorContext;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorException;
import org.zeroturnaround.jrebel.stats.id.container.ServerRuleSet;
import org.zeroturnaround.jrebel.stats.id.container.ServerType;
import org.zeroturnaround.jrebel.stats.id.container.ServerVersion;

public class RulesTomeeVersion extends ServerRuleSet {

  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(new ContainerDetector() {
    public ContainerInfo detect() {
      return detectVersion();
    }
  });

  private ContainerInfo detectVersion() {
    // The jar name is a wildcard pattern, so a versioned file name such as
    // tomee-catalina-1.5.0.jar also matches.
    String version = getContext().getManifestProperty("Implementation-Version", "lib", "tomee-catalina-*.jar");
    // Both sides are trimmed before the compare, so trailing whitespace in a manifest value still
    // matches.
    if(version.trim().equals("4.0.0")) {
      try {
        String tomcatVersion = getContext().getManifestProperty("Implementation-Version", "lib", "catalina.jar");
        if(tomcatVersion.trim().equals("7.0.27")) {
          // TomEE reporting 4.0.0 together with Tomcat 7.0.27 is treated as TomEE 1.0.0
          version = "1.0.0";
        }
      } catch (InvestigatorException ex) {
        // lib/catalina.jar not present -> TomEE 4.0.0
      }
    }    

    return new ContainerInfo(ServerType.TOMEE, ServerVersion.extractVersionWithDottedPostfix(version));
  }

  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    // This checks only that the jar exists, without reading a version, and returns null when it is
    // absent.
    if (context.exists("lib", "tomee-catalina-*.jar")) {
      return new ContainerInfo(ServerType.TOMEE);
    }
    return null;
  }
}
