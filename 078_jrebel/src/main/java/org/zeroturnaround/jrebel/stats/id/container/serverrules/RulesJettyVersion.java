/*
 * Recognises Jetty either from a standalone start.jar or from a root directory whose parent is
 * named jetty-maven-plugin. detectServerTypeOnly always returns null.
 */
package org.zeroturnaround.jrebel.stats.id.container.serverrules;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.zeroturnaround.jrebel.stats.id.container.ContainerInfo;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorContext;
import org.zeroturnaround.jrebel.stats.id.container.ServerRuleSet;
import org.zeroturnaround.jrebel.stats.id.container.ServerType;
import org.zeroturnaround.jrebel.stats.id.container.ServerVersion;

public class RulesJettyVersion extends ServerRuleSet {
  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
      (ContainerDetector)this::detectVersion,
      (ContainerDetector)this::detectMavenVersion
  );

  private ContainerInfo detectVersion() {
    String mainClass = getContext().getManifestProperty("Main-Class", "start.jar");
    String version = getContext().getManifestProperty("Implementation-Version", "start.jar");
    // start.jar counts only if its Main-Class is exactly org.eclipse.jetty.start.Main. The version
    // is read before that check but discarded on a mismatch.
    if (!mainClass.equals("org.eclipse.jetty.start.Main")) {
      return null;
    }
    return new ContainerInfo(ServerType.JETTY, ServerVersion.extractVersionWithDottedPostfix(version));
  }

  private ContainerInfo detectMavenVersion() {
    try {
      File root = getContext().getRoot();
      if (!root.getParentFile().getName().equals("jetty-maven-plugin")) {
        return null;
      }
      // The jar name is built from the two directory names: a root of .../jetty-maven-plugin/9.4.0
      // gives jetty-maven-plugin-9.4.0.jar.
      String version = getContext().getManifestProperty("Implementation-Version", root.getParentFile().getName() + "-" + root.getName() + ".jar");
      return new ContainerInfo(ServerType.JETTY, ServerVersion.extractVersionWithDottedPostfix(version));
    } catch (Throwable t) {
      return null;
    }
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
