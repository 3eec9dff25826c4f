/*
 * Asks the runtime container integration for the container name and version, instead of inspecting
 * files. A non-empty name is mapped to a ServerType. Unknown names are logged and skipped. A null
 * version becomes an empty string. There is one detector, and type-only detection always returns
 * null.
 */
package org.zeroturnaround.jrebel.stats.id.container.serverrules;

import java.util.Collection;
import java.util.Collections;

import org.zeroturnaround.javarebel.ContainerIntegration;
import org.zeroturnaround.javarebel.ContainerIntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.stats.id.container.ContainerInfo;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorContext;
import org.zeroturnaround.jrebel.stats.id.container.ServerRuleSet;
import org.zeroturnaround.jrebel.stats.id.container.ServerType;
import org.zeroturnaround.jrebel.stats.id.container.ServerVersion;

public class SystemRules extends ServerRuleSet {

  /**
   * The logger name is shared with other identification code, not tied to this class.
   */
  private static final Logger log = LoggerFactory.getLogger("ContainerIdentifier");

  private Collection<ContainerDetector> detectors;

  public SystemRules() {
    ContainerDetector detector = new ContainerDetector() {
      public ContainerInfo detect() {
        return detectContainerVersion();
      }
    };
    detectors = Collections.singletonList(detector);
  }

  /**
   * Detects the container type and version reported by the container integration.
   * 
   * @return the detected container info, or null if no known container name is reported
   */
  public ContainerInfo detectContainerVersion() {
    ContainerIntegration container = ContainerIntegrationFactory.getInstance();

    String nameStr = container.getName();
    // A null or empty name means there is no container integration data, so null is returned
    // without logging.
    if (nameStr != null && !nameStr.isEmpty()) {
      ServerType serverType = ServerType.fromString(nameStr);
      // ServerType.fromString returns null for names it does not know. That case is logged as a
      // warning and gives no result instead of a guessed type.
      if (serverType == null) {
        log.warn("Unknown container type: " + nameStr);
        return null;
      }

      String versionStr = container.getVersion();
      // A missing version still gives a typed result, built with an empty version string.
      versionStr = versionStr == null ? "" : versionStr;

      return new ContainerInfo(serverType, new ServerVersion(versionStr));
    } else {
      return null;
    }
  }

  public Collection<ContainerDetector> getContainerDetectors() {
    return detectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext investigatorContext) {
    return null;
  }
}
