/*
 * Identifies an Apache NiFi install by lib/nifi-nar-utils-*.jar: the single detector takes that
 * jar's Implementation-Version as the NIFI version, and the type-only check just tests that the
 * jar exists.
 */
package org.zeroturnaround.jrebel.stats.id.container.serverrules;

import java.util.Collection;
import java.util.Collections;

import org.zeroturnaround.jrebel.stats.id.container.ContainerInfo;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorContext;
import org.zeroturnaround.jrebel.stats.id.container.ServerRuleSet;
import org.zeroturnaround.jrebel.stats.id.container.ServerType;
import org.zeroturnaround.jrebel.stats.id.container.ServerVersion;

public class RulesNifiVersion extends ServerRuleSet {
  private final Collection<ContainerDetector> containerDetectors = Collections.singletonList(
          (ContainerDetector)this::detectVersion
  );

  private ContainerInfo detectVersion() {
    // The result is always a NIFI ContainerInfo; nothing checks the version string before it is
    // parsed.
    String version = getContext().getManifestProperty("Implementation-Version", "lib", "nifi-nar-utils-*.jar");
    return new ContainerInfo(ServerType.NIFI, ServerVersion.extractVersionWithDottedPostfix(version));
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    if (context.exists("lib", "nifi-nar-utils-*.jar")) {
      return new ContainerInfo(ServerType.NIFI);
    }
    return null;
  }
}
