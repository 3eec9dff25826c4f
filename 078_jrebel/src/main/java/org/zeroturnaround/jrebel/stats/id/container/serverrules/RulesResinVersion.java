/*
 * Detects Resin either from resin.jar's manifest or, for a source tree, from the VERSION define in
 * modules/c/src/common/version.h. detectServerTypeOnly always returns null.
 */
package org.zeroturnaround.jrebel.stats.id.container.serverrules;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.zeroturnaround.jrebel.stats.id.container.ContainerInfo;
import org.zeroturnaround.jrebel.stats.id.container.InvestigatorContext;
import org.zeroturnaround.jrebel.stats.id.container.ServerRuleSet;
import org.zeroturnaround.jrebel.stats.id.container.ServerType;
import org.zeroturnaround.jrebel.stats.id.container.ServerVersion;

public class RulesResinVersion extends ServerRuleSet {
  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
      (ContainerDetector)this::detectVersion,
      (ContainerDetector)this::detectVersionFromCModule
  );

  private ContainerInfo detectVersion() {
    String mainClass = getContext().getManifestProperty("Main-Class", "resin.jar");
    String version = getContext().getManifestProperty("Implementation-Version", "resin.jar");
    // resin.jar is accepted only when its Main-Class is com.caucho.boot.ResinBoot.
    if (!mainClass.equals("com.caucho.boot.ResinBoot")) {
      return null;
    }
    return new ContainerInfo(ServerType.RESIN, ServerVersion.extractVersionWithDottedPostfix(version));
  }

  private ContainerInfo detectVersionFromCModule() {
    String lookup = "#define VERSION \"Resin/";
    final File f = getContext().fromRoot("modules", "c", "src", "common", "version.h");
    if (!f.exists()) {
      return null;
    }
    BufferedReader reader = null;
    // The file is scanned line by line until a line contains the lookup text. At that point index
    // holds its position and line holds the matching line; at end of file, line is null.
    int index = -1;
    String line;
    try {
      reader = new BufferedReader(new FileReader(f));
      while ((line = reader.readLine()) != null) {
        index = line.indexOf(lookup);
        if (index != -1) {
          break;
        }
      }
    } catch (IOException ex) {
      // Once version.h exists the type is known, so a read error or a missing define still yields
      // RESIN, with no version, instead of null.
      return new ContainerInfo(ServerType.RESIN, null);
    } finally {
      closeQuietly(reader);
    }
    if (line == null) {
      return new ContainerInfo(ServerType.RESIN, null);
    }
    // Takes the text after "Resin/" and drops the last character, the closing quote: the line
    // #define VERSION "Resin/4.0.65" gives 4.0.65.
    String version = line.substring(index + lookup.length(), line.length() - 1);
    return new ContainerInfo(ServerType.RESIN, ServerVersion.extractVersionWithDottedPostfix(version));
  }

  private void closeQuietly(BufferedReader reader) {
    try {
      if (reader != null) {
        reader.close();
      }
    } catch (IOException e) {
      // ignore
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
