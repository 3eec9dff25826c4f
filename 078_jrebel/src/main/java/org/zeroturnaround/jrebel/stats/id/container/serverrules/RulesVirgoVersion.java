/*
 * Reports Eclipse Virgo and its version from the Bundle-Version manifest entry of one of two
 * kernel jars. Two detectors try these jars in list order. Each one looks in lib first and then in
 * the install root. Type-only detection accepts either jar, but only in the root.
 */
package org.zeroturnaround.jrebel.stats.id.container.serverrules;

import java.util.Arrays;
import java.util.Collection;

import org.zeroturnaround.jrebel.stats.id.container.ContainerInfo;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorContext;
import org.zeroturnaround.jrebel.stats.id.container.ServerRuleSet;
import org.zeroturnaround.jrebel.stats.id.container.ServerType;
import org.zeroturnaround.jrebel.stats.id.container.ServerVersion;

public class RulesVirgoVersion extends ServerRuleSet {

  /**
   * The extensions jar is tried before the launcher jar. Both names end in a wildcard, so
   * versioned file names match.
   */
  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(new ContainerDetector() {
    public ContainerInfo detect() {
      return detectVersion("org.eclipse.virgo.kernel.equinox.extensions*.jar");
    }
  }, new ContainerDetector() {
    public ContainerInfo detect() {
      return detectVersion("org.eclipse.virgo.osgi.launcher*.jar");
    }
  });

  private ContainerInfo detectVersion(String jar) {
    String version;
    // The jar is looked up under lib first, then directly in the root
    if (getContext().exists("lib", jar)) {
      version = getContext().getManifestProperty("Bundle-Version", "lib", jar);
    } else {
      version = getContext().getManifestProperty("Bundle-Version", jar);
    }
    // The same Bundle-Version value is parsed the same way, whichever location gave it.
    return new ContainerInfo(ServerType.VIRGO, ServerVersion.extractVersionWithDottedPostfix(version));
  }

  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    // Only the root is checked here, so a jar found only under lib is missed by type-only
    // detection even though detectVersion would find it.
    if (context.exists("org.eclipse.virgo.kernel.equinox.extensions*.jar") || context.exists("org.eclipse.virgo.osgi.launcher*.jar")) {
      return new ContainerInfo(ServerType.VIRGO);
    }
    return null;
  }
}
