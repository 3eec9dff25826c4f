/*
 * Reports WebSphere Liberty and its version from the productVersion key in
 * lib/versions/WebSphereApplicationServer.properties. There is one detector, and type-only
 * detection always returns null.
 */
package org.zeroturnaround.jrebel.stats.id.container.serverrules;

import java.util.Collection;
import java.util.Collections;

import org.zeroturnaround.jrebel.stats.id.container.ContainerInfo;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorContext;
import org.zeroturnaround.jrebel.stats.id.container.ServerRuleSet;
import org.zeroturnaround.jrebel.stats.id.container.ServerType;
import org.zeroturnaround.jrebel.stats.id.container.ServerVersion;

public class RulesWlpVersion extends ServerRuleSet {

  private static final String PROPERTIES_FILE = "WebSphereApplicationServer.properties";
  private static final String KEY = "com.ibm.websphere.productVersion";
  
  private final Collection<ContainerDetector> containerDetectors;

  public RulesWlpVersion() {
    ContainerDetector containerDetector = new ContainerDetector() {
      public ContainerInfo detect() {
        return detectVersion();
      }
    };
    containerDetectors = Collections.singletonList(containerDetector);
  }

  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    return null;
  }
  
  private ContainerInfo detectVersion() {
    String version = getContext().getProperty(KEY, "lib", "versions", PROPERTIES_FILE);
    
    // Only the literal text "null" counts as no version here, and the detector returns null for
    // it. Any other text, including an empty string, is wrapped as a version.
    if (!version.equals("null")) {
      return new ContainerInfo(ServerType.WLP, new ServerVersion(version));
    }
    
    return null;
  }

}
