/*
 * Detects GlassFish or Payara installs and their version from
 * glassfish/config/branding/glassfish-version.properties. The single detector prefers the
 * product.version string; when that is blank, it assembles the version from the numeric major,
 * minor, update and payara properties. Both the detector and the type-only check call getType(),
 * which picks Payara when any file under glassfish/modules has "payara" in its name, so the two
 * agree on type.
 */
package org.zeroturnaround.jrebel.stats.id.container.serverrules;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.zeroturnaround.jrebel.stats.id.container.ContainerInfo;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorContext;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorException;
import org.zeroturnaround.jrebel.stats.id.container.ServerRuleSet;
import org.zeroturnaround.jrebel.stats.id.container.ServerType;
import org.zeroturnaround.jrebel.stats.id.container.ServerVersion;

public class RulesGlassfishVersion extends ServerRuleSet {
  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
      (ContainerDetector)this::detectVersionFromServerRoot
  );

  private ContainerInfo detectVersionFromServerRoot() {
    Properties properties = getContext().getProperties(
            "glassfish",
            "config",
            "branding",
            "glassfish-version.properties"
    );
    String product = properties.getProperty("product.version", "").trim();
    ServerVersion version;
    // In the fallback, numbers are taken in order and the first blank property ends the list:
    // major=5, minor=1, update blank and payara_version=2 gives [5, 1]. A non-numeric value aborts
    // detection with an InvestigatorException naming the property and value.
    if ("".equals(product)) {
      List<Integer> all = new ArrayList<>();
      final String[] ss = {"major_version", "minor_version", "update_version", "payara_version"};
      for (String property : ss) {
        String value = properties.getProperty(property, "").trim();
        if ("".equals(value)) {
          break;
        }
        try {
          all.add(Integer.valueOf(value));
        } catch (NumberFormatException e) {
          throw new InvestigatorException("reading property '" + property + "'='" + value + "' from glassfish-version.properties", e);
        }
      }
      version = new ServerVersion(null, all.stream().mapToInt(Integer::intValue).toArray(), null);
    } else {
      version = ServerVersion.extractVersionWithDottedPostfix(product);
    }
    return new ContainerInfo(getType(), version);
  }

  private ServerType getType() {
    String[] payaraModules = getContext().fromRoot("glassfish", "modules").list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name != null && name.toLowerCase().contains("payara");
      }
    });
    // File.list returns null when glassfish/modules is missing or is not a directory, which falls
    // through to GLASSFISH; the name match is case-insensitive.
    return payaraModules != null && payaraModules.length > 0 ? ServerType.PAYARA : ServerType.GLASSFISH;
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    // glassfish/modules/glassfish.jar is the marker; without it the rule claims nothing.
    if (!context.exists("glassfish", "modules", "glassfish.jar")) {
      return null;
    }
    return new ContainerInfo(getType());
  }

}
