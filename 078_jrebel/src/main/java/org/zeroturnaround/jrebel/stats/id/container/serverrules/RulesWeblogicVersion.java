package org.zeroturnaround.jrebel.stats.id.container.serverrules;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

import org.zeroturnaround.jrebel.stats.id.container.ContainerInfo;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorContext;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorException;
import org.zeroturnaround.jrebel.stats.id.container.ServerRuleSet;
import org.zeroturnaround.jrebel.stats.id.container.ServerType;
import org.zeroturnaround.jrebel.stats.id.container.ServerVersion;

public class RulesWeblogicVersion extends ServerRuleSet {

  private final Collection<ContainerDetector> containerDetectors;
  /**
   * Set from os.name when the object is built. Package code can override it through setIsWindows
   * to test the other script format.
   */
  private boolean isWindows = isWindows();

  public RulesWeblogicVersion() {
    containerDetectors = Arrays.asList(new ContainerDetector() {
      public ContainerInfo detect() {
        return detectVersionFromServerRoot();
      }
    }, new ContainerDetector() {
      public ContainerInfo detect() {
        return detectVersionFromDomainRoot();
      }
    });
  }

  void setIsWindows(boolean isWindows) {
    this.isWindows = isWindows;
  }

  private ContainerInfo detectVersionFromServerRoot() {
    return processForServerFolder(getContext().getRoot());
  }

  /**
   * A new context is built for the given folder, so the lookup does not depend on the shared
   * context root. That lets the domain path taken from the script be examined.
   */
  protected ContainerInfo processForServerFolder(File root) {
    InvestigatorContext ctx = new InvestigatorContext(root);
    String version = ctx.getManifestProperty("Implementation-Version", "wlserver*", "server", "lib", "weblogic.jar");
    return new ContainerInfo(ServerType.WEBLOGIC, new ServerVersion(version));
  }

  private ContainerInfo detectVersionFromDomainRoot() {
    String pathToServer;
    if (isWindows) {
      pathToServer = findDomainHome("startWebLogic.cmd", Pattern.compile("^\\s*set\\s*domain_home\\s*=.*", Pattern.CASE_INSENSITIVE));
    } else {
      pathToServer = findDomainHome("startWebLogic.sh", Pattern.compile("^\\s*domain_home\\s*=.*", Pattern.CASE_INSENSITIVE));
    }
    return processForServerFolder(new File(removeQuotes(pathToServer)));
  }

  /**
   * Quotes are stripped only when the string starts and ends with a quote and has at least two
   * characters. Null and shorter strings come back unchanged.
   */
  private String removeQuotes(String str) {
    if (str == null || str.length() < 2) {
      return str;
    }
    if (str.startsWith("\"") && str.endsWith("\"")) {
      return str.substring(1, str.length() - 1);
    } else {
      return str;
    }
  }

  private String findDomainHome(String script, Pattern linePattern) {
    // CRLF is reduced to LF before splitting, so script lines from Windows match the line pattern
    // the same way.
    String[] lines = getContext().read(script).replace("\r\n", "\n").split("\n");
    for (String line : lines) {
      // The pattern must match the whole line, so a DOMAIN_HOME that appears mid-line is not
      // taken. The first matching line wins.
      if (linePattern.matcher(line).matches()) {
        int pos = line.indexOf('=');
        // The value is taken verbatim after the first '=', without trimming.
        return pos < 0 ? line : line.substring(pos + 1);
      }
    }
    // A script with no matching assignment ends this detector with an exception and no result.
    throw new InvestigatorException();
  }

  private static boolean isWindows() {
    return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("win");
  }

  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    if (context.exists("wlserver*", "server", "lib", "weblogic.jar")) {
      return new ContainerInfo(ServerType.WEBLOGIC);
    }
    return null;
  }
}
