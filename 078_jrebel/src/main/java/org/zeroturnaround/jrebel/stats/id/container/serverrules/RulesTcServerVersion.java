/*
 * Identifies a tc Server install by lib/tcServer*.jar, the same pattern used by both the detector
 * and the type-only check.
 */
package org.zeroturnaround.jrebel.stats.id.container.serverrules;

import java.util.Arrays;
import java.util.Collection;

import org.zeroturnaround.jrebel.stats.id.container.ContainerInfo;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorContext;
import org.zeroturnaround.jrebel.stats.id.container.ServerRuleSet;
import org.zeroturnaround.jrebel.stats.id.container.ServerType;
import org.zeroturnaround.jrebel.stats.id.container.ServerVersion;

public class RulesTcServerVersion extends ServerRuleSet {
  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
      (ContainerDetector)this::detectVersion
  );

  private ContainerInfo detectVersion() {
    // Reads the tc-runtime property from the versions.properties entry inside the
    // lib/tcServer*.jar archive. The result is always a TCSERVER ContainerInfo, with no check on
    // the string before it is parsed.
    String version = getContext().getPropertyFromArchive("versions.properties", "tc-runtime", "lib", "tcServer*.jar");
    return new ContainerInfo(ServerType.TCSERVER, ServerVersion.extractVersionWithDottedPostfix(version));
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    if (context.exists("lib", "tcServer*.jar")) {
      return new ContainerInfo(ServerType.TCSERVER);
    }
    return null;
  }
}
