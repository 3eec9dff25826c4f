/*
 * Recognises Spring Boot from manifest attributes read with no path argument. The first detector
 * looks for a Spring-Boot-Version entry; the second looks for an Implementation-Version paired
 * with an Implementation-Title of exactly "Spring Boot". Either match yields a SPRINGBOOT version,
 * and detectServerTypeOnly always returns null.
 */
package org.zeroturnaround.jrebel.stats.id.container.serverrules;

import java.util.Arrays;
import java.util.Collection;

import org.zeroturnaround.jrebel.stats.id.container.ContainerInfo;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorContext;
import org.zeroturnaround.jrebel.stats.id.container.ServerRuleSet;
import org.zeroturnaround.jrebel.stats.id.container.ServerType;
import org.zeroturnaround.jrebel.stats.id.container.ServerVersion;

public class RulesSpringBootVersion extends ServerRuleSet {
  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
      (ContainerDetector)this::detectVersion,
      (ContainerDetector)this::detectSpringBootJarVersion
  );

  private ContainerInfo detectVersion() {
    String version = getContext().getManifestProperty("Spring-Boot-Version");
    if (version == null) {
      return null;
    }
    return new ContainerInfo(ServerType.SPRINGBOOT, ServerVersion.extractVersionWithDottedPostfix(version));
  }

  private ContainerInfo detectSpringBootJarVersion() {
    String version = getContext().getManifestProperty("Implementation-Version");
    // An Implementation-Version is taken as Spring Boot's only when the title matches exactly. A
    // null version short-circuits the check before the title is read.
    if (version == null || !"Spring Boot".equals(getContext().getManifestProperty("Implementation-Title"))) {
      return null;
    }
    return new ContainerInfo(ServerType.SPRINGBOOT, ServerVersion.extractVersionWithDottedPostfix(version));
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    return null;
  }
}
