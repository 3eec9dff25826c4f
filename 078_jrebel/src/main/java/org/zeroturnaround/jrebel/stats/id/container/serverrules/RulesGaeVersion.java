/*
 * Recognises a Google App Engine SDK by its appengine-tools-api.jar. The single detector reads the
 * Specification-Version entry from that jar's META-INF/MANIFEST.MF and turns it into a GAE
 * version. The type-only check just tests whether the jar exists.
 */
package org.zeroturnaround.jrebel.stats.id.container.serverrules;

import java.util.Collection;
import java.util.Collections;

import org.zeroturnaround.jrebel.stats.id.container.ContainerInfo;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorContext;
import org.zeroturnaround.jrebel.stats.id.container.ServerRuleSet;
import org.zeroturnaround.jrebel.stats.id.container.ServerType;
import org.zeroturnaround.jrebel.stats.id.container.ServerVersion;

public class RulesGaeVersion extends ServerRuleSet {
  private static final String APPENGINE_TOOLS_API_JAR = "appengine-tools-api.jar";

  @Override
  protected Collection<ContainerDetector> getContainerDetectors() {
    // The detector is a lambda, so getContext() is evaluated each time it runs, not when the list
    // is built.
    return Collections.singletonList((ContainerDetector)() -> {
      String version = getContext().getPropertyFromArchive("META-INF/MANIFEST.MF", "Specification-Version", APPENGINE_TOOLS_API_JAR);
      return new ContainerInfo(ServerType.GAE, ServerVersion.extractVersionWithDottedPostfix(version));
    });
  }

  @Override
  protected ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    if (context.exists(APPENGINE_TOOLS_API_JAR)) {
      return new ContainerInfo(ServerType.GAE);
    } else {
      return null;
    }
  }
}
