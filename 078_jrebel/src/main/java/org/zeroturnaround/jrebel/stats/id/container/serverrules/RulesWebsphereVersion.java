/*
 * Reports WebSphere Application Server and its version from properties/version/WAS.product. The
 * single detector reads that file and takes the text of its version element. Type-only detection
 * only checks that the file exists.
 */
package org.zeroturnaround.jrebel.stats.id.container.serverrules;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.jrebel.stats.id.container.ContainerInfo;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorContext;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorException;
import org.zeroturnaround.jrebel.stats.id.container.ServerRuleSet;
import org.zeroturnaround.jrebel.stats.id.container.ServerType;
import org.zeroturnaround.jrebel.stats.id.container.ServerVersion;

public class RulesWebsphereVersion extends ServerRuleSet {
  
  private final Collection<ContainerDetector> containerDetectors;


  public RulesWebsphereVersion() {
    ContainerDetector containerDetector = new ContainerDetector() {
      public ContainerInfo detect() {
        return detectVersionFromServerRoot();
      }
    };
    containerDetectors = Collections.singletonList(containerDetector);
  }

  private ContainerInfo detectVersionFromServerRoot() {
    return new ContainerInfo(ServerType.WAS, readVersion());
  }

  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    if (context.exists("properties", "version", "WAS.product")) {
      return new ContainerInfo(ServerType.WAS);
    } else {
      return null;
    }
  }

  private ServerVersion readVersion() {
    try {
      String str = getContext().read("properties", "version", "WAS.product");
      Matcher matcher = Pattern.compile(".*<version>([^<]+)</version>.*").matcher(str.replaceAll("[\r\n\t]", ""));
      if (!matcher.matches()) {
        throw new InvestigatorException("WAS.product does not contain version: \n" + str);
      }
      return new ServerVersion(matcher.group(1));
    } catch (Exception ex) {
      throw new InvestigatorException("Failed to read properties/version/WAS.product");
    }
  }
}
